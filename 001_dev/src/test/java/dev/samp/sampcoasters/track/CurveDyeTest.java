/*
 * Tests, run in a live game through the TrackTestBase helpers, that dye and an axe colour and
 * strip the curve between two joined anchors, and that breaking a curve gives back its track
 * items. Dye colours the rail first and then the beam, and the axe strips the beam first and then
 * the rail. Curves are reached either by payloads sent the way the client sends them or by real
 * attack-key presses. Each test uses its own x column, so no two tests share track.
 */
package dev.samp.sampcoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurveDestroyPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CurveDyeTest extends TrackTestBase {

    @Test
    void dyePaintsRailThenBeamAndTheAxeStripsThemInReverse() {
        BlockPos a = new BlockPos(0, 63, 2), b = new BlockPos(0, 63, 12);
        place(a, b);
        join(a, b);
        // Stored curve colours are compared with the dye's diffuse colour masked to its low 24
        // bits, which drops the top byte and keeps only RGB.
        int red = DyeColor.RED.getTextureDiffuseColor() & 0xFFFFFF, blue = DyeColor.BLUE.getTextureDiffuseColor() & 0xFFFFFF;
        // One payload is reused for every dye send. It names the curve by start anchor a and end
        // anchor b. What it paints depends on what is held when it is sent, so swapping the held
        // dye changes what the same payload applies.
        var dye = new CoasterCurveDyeApplyPayload(a, b, Vec3.atCenterOf(a), InteractionHand.MAIN_HAND);
        hold(Items.RED_DYE, 1);
        run("/tp 2.5 64 6.5");
        use(new BlockPos(0, 62, 7)); // aimed through the straight curve
        game.tick(3);
        assertEquals(red, anchor(a).getPeerCurveRailDiffuseRgb(b));
        assertTrue(done("track_dyed"));
        // A second red dye, with the rail already coloured, paints the beam.
        send(dye);
        assertEquals(red, anchor(a).getPeerCurveBeamDiffuseRgb(b));
        hold(Items.BLUE_DYE, 1);
        // With both parts coloured, a further dye recolours the rail and leaves the beam red.
        send(dye);
        assertEquals(blue, anchor(a).getPeerCurveRailDiffuseRgb(b));
        assertEquals(red, anchor(a).getPeerCurveBeamDiffuseRgb(b));
        var undye = new CoasterCurveUndyeApplyPayload(a, b, Vec3.atCenterOf(a), InteractionHand.MAIN_HAND);
        send(undye); // not holding an axe
        assertEquals(red, anchor(a).getPeerCurveBeamDiffuseRgb(b));
        hold(Items.STONE_AXE, 1);
        // Holding an axe, the first strip clears the beam back to 0, the second clears the rail.
        send(undye);
        assertEquals(0, anchor(a).getPeerCurveBeamDiffuseRgb(b));
        assertEquals(blue, anchor(a).getPeerCurveRailDiffuseRgb(b));
        send(undye);
        assertEquals(0, anchor(a).getPeerCurveRailDiffuseRgb(b));
        // the curve's ends given the wrong way round name no curve
        hold(Items.RED_DYE, 1);
        send(new CoasterCurveDyeApplyPayload(b, a, Vec3.atCenterOf(a), InteractionHand.MAIN_HAND));
        assertEquals(0, anchor(a).getPeerCurveRailDiffuseRgb(b));
    }

    @Test
    void destroyedCurveDropsItsTrackOrHandsItToTheWrench() {
        // Three anchors in a row make two 10-block legs, a to b and b to c.
        BlockPos a = new BlockPos(30, 63, 2), b = new BlockPos(30, 63, 12), c = new BlockPos(30, 63, 22);
        place(a, b, c);
        join(a, b, c);
        // Clearing old drops makes dropped() count only what this test breaks.
        clearDrops();
        // A destroy request from an adventure-mode player is ignored, so both edges remain.
        game.player.setGameMode(GameType.ADVENTURE);
        send(new AnchorPeerCurveDestroyPayload(a, b, false));
        game.player.setGameMode(GameType.SURVIVAL);
        assertEquals(2, edges().size());
        // a held attack on the anchor, the look crossing the curve's start, mines the curve
        run("/tp 32.5 64 6.5");
        run("attack 30 63 2");
        run("key attack down");
        game.tick(200);
        run("key attack up");
        // The broken a to b leg drops 10 track items near a. Anchor a loses its only leg, and b
        // keeps its leg to c.
        assertEquals(10, dropped(SampCoasters.COASTER_TRACK.get(), a));
        assertEquals(0, anchor(a).legCount());
        assertEquals(1, anchor(b).legCount());
        assertEquals(1, edges().size());
        hold(Items.AIR, 0);
        // With the payload's flag set and an empty hand, the remaining curve's 10 items go into
        // the inventory, and the drop count near a stays at the earlier 10.
        send(new AnchorPeerCurveDestroyPayload(c, b, true));
        assertEquals(10, carried(SampCoasters.COASTER_TRACK.get()));
        assertEquals(10, dropped(SampCoasters.COASTER_TRACK.get(), a));
        assertTrue(edges().isEmpty());
    }

    @Test
    void aHeldAttackMidSpanMinesACurveWithNothingBehindIt() {
        BlockPos a = new BlockPos(60, 63, 2), b = new BlockPos(60, 63, 12);
        place(a, b);
        join(a, b);
        clearDrops();
        game.player.setGameMode(GameType.SURVIVAL);
        hold(Items.AIR, 0);
        run("/tp 62.5 64 7.5");
        run("attack 60 64 7"); // the curve's hidden fake track, open air beyond it
        run("key attack down");
        game.tick(200);
        run("key attack up");
        // Mining mid-span gives the same result as mining at the anchor: 10 items dropped and no
        // legs left on a.
        assertEquals(10, dropped(SampCoasters.COASTER_TRACK.get(), a));
        assertEquals(0, anchor(a).legCount());
    }
}
