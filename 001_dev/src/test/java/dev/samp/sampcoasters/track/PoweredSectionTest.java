/*
 * Tests of powered sections: items laid along the leg between two anchors that give it a mode such
 * as boost or brake. Sections are laid with TrackTestBase.section, edited through
 * PoweredSectionPayloads sent as the client sends them, and read back from the owning anchor's
 * block entity on the server and, once, on the client. The tests cover the saved block data, the
 * clamping of menu settings, refused edits from adventure mode, and a station linked to a sensor
 * by a shared frequency item and refunded on removal.
 */
package dev.samp.sampcoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.effector.section.PoweredSection;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionLinks;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionMenu;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionPayloads;
import dev.samp.sampcoasters.track.effector.section.SectionSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class PoweredSectionTest extends TrackTestBase {
    /**
     * Shared anchors for the settings test, ten blocks apart along z at x 0. The other tests use
     * their own x columns.
     */
    static final BlockPos A = new BlockPos(0, 63, 2), B = new BlockPos(0, 63, 12), C = new BlockPos(0, 63, 22);

    /**
     * Asserts that the anchor owns exactly one section before returning it, so a test fails
     * instead of reading the wrong section if more are laid.
     */
    static PoweredSection only(BlockPos owner) {
        assertEquals(1, anchor(owner).poweredSections().size());
        return anchor(owner).poweredSections().getFirst();
    }


    @Test
    void poweredItemClickedOnTwoAnchorsLaysASectionOnTheFirst() {
        BlockPos a = new BlockPos(30, 63, 2), b = new BlockPos(30, 63, 12);
        place(a, b);
        join(a, b);
        // The section laid from a to b is owned by a, the first anchor clicked. It is saved in a's
        // block data with mode BOOST and Length=10.0 for the 10-block leg, and the single booster
        // is used up.
        section(SampCoasters.TRACK_BOOSTER.get(), a, b);
        String block = game.run("block 30 63 2");
        assertTrue(block.contains("PoweredSections=[{") && block.contains("Mode=\"BOOST\"") && block.contains("Length=10.0"), block);
        assertTrue(game.player.getMainHandItem().isEmpty());
        // Reads the client level's copy of the block entity, showing that the section and its mode
        // reached the client.
        var client = (CoasterAnchorpointBlockEntity) Minecraft.getInstance().level.getBlockEntity(a);
        assertEquals(AnchorMode.BOOST, client.poweredSections().getFirst().mode());
    }

    @Test
    void menuSettingsAreClampedAndTheHoldingBrakeKeepsItsFlag() {
        place(A, B, C);
        join(A, B, C);
        section(SampCoasters.TRACK_BRAKE.get(), A, B);
        long id = only(A).id();
        send(new PoweredSectionPayloads.Open(A, id));
        assertTrue(game.player.containerMenu instanceof PoweredSectionMenu);
        // Closes the menu screen opened by the Open payload before the edits are sent as plain
        // payloads.
        Minecraft.getInstance().gui.screen().onClose();
        send(new PoweredSectionPayloads.SetFlags(A, id, SectionSettings.FLAG_HOLD | SectionSettings.FLAG_MUTED));
        // A dwell of 45 asked for under the dispatch timer comes back clamped to 20 seconds.
        send(new PoweredSectionPayloads.Configure(A, id, SectionSettings.DISPATCH_TIMER, 45));
        // A strength of 150 is clamped to 100 percent.
        send(new PoweredSectionPayloads.SetStrength(A, id, 150));
        send(new PoweredSectionPayloads.SetSplash(A, id, 10)); // a brake has no splash
        SectionSettings s = only(A).settings();
        assertTrue(s.holds() && s.muted());
        assertEquals(20, s.dwellSeconds());
        assertEquals(100, only(A).percent());
        assertEquals(SectionSettings.DEFAULT_SPLASH, s.splash());
        assertTrue(game.run("block 0 63 2").contains("Flags=5"));
        // an adventure-mode player may not edit
        game.player.setGameMode(GameType.ADVENTURE);
        // An edit from an adventure-mode player is ignored, so clearing the flags leaves the hold
        // flag set.
        send(new PoweredSectionPayloads.SetFlags(A, id, 0));
        game.player.setGameMode(GameType.SURVIVAL);
        assertTrue(only(A).settings().holds());
    }

    @Test
    void linkedStationHearsItsSensorAndRemovalRefundsItemAndFrequency() {
        BlockPos a = new BlockPos(60, 63, 2), b = new BlockPos(60, 63, 12), c = new BlockPos(60, 63, 22);
        place(a, b, c);
        join(a, b, c);
        section(SampCoasters.STATION_CONTROLLER.get(), a, b);
        section(SampCoasters.TRACK_SENSOR.get(), b, c);
        // One section per leg: the station owned by a, the sensor owned by b.
        long station = only(a).id(), sensor = only(b).id();
        // frequency: a plain item put in station in #1 and sensor out #1 is paid for
        for (long[] s : new long[][]{{a.asLong(), station}, {b.asLong(), sensor}}) {
            send(new PoweredSectionPayloads.Open(BlockPos.of(s[0]), s[1]));
            game.player.containerMenu.setCarried(new ItemStack(Items.LEVER, 2));
            // With two levers carried, clicking menu slot 36 takes one lever as the frequency item
            // and leaves one carried. The same slot is clicked in both menus.
            game.player.containerMenu.clicked(36, 0, ContainerInput.PICKUP, game.player);
            assertEquals(1, game.player.containerMenu.getCarried().getCount());
            Minecraft.getInstance().gui.screen().onClose();
        }
        assertTrue(only(a).settings().paid(0) && only(b).settings().frequency(2).is(Items.LEVER));
        // Before the sensor is marked active, the station gets no dispatch signal.
        assertFalse(PoweredSectionLinks.dispatchSignal(station));
        // The sensor is marked active at the current game time. After one tick the station, linked
        // by the same lever frequency, reports a dispatch signal.
        PoweredSectionLinks.markActive(sensor, level().getGameTime());
        game.tick(1);
        assertTrue(PoweredSectionLinks.dispatchSignal(station));
        hold(Items.AIR, 0);
        // Removing the station with an empty hand hands back its controller item and its lever,
        // and the station no longer hears the sensor.
        send(new PoweredSectionPayloads.Remove(a, station));
        assertTrue(anchor(a).poweredSections().isEmpty());
        assertEquals(1, carried(SampCoasters.STATION_CONTROLLER.get()));
        assertEquals(1, carried(Items.LEVER));
        assertFalse(PoweredSectionLinks.dispatchSignal(station));
    }
}
