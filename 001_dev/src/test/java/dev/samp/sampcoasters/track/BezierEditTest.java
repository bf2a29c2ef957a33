/*
 * Sends the edit payloads for curve handles, joint tilt, lift and open-end extension to
 * anchorpoints and checks what each one does. The first test chains three anchors in a line so the
 * middle one joins two curves, and shows each edit reshaping the curves, with action-bar text as
 * feedback. The second compares the two blocks' printed states to show that edits are dropped in
 * adventure mode or from far away. It then lets the same edits through once the player is back in
 * survival and in range.
 */
package dev.samp.sampcoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.content.trains.track.BezierConnection;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BezierEditTest extends TrackTestBase {

    /**
     * Looks up the curve in a's map of peer curves, keyed by the other anchor.
     */
    static BezierConnection curve(BlockPos a, BlockPos b) {
        return anchor(a).getAnchorPeerCurvesView().get(b);
    }

    @Test
    void handleTiltAndLiftEditsReshapeTheCurvesAtTheAnchor() {
        BlockPos a = new BlockPos(0, 63, 2), b = new BlockPos(0, 63, 12), c = new BlockPos(0, 63, 22);
        place(a, b, c);
        join(a, b, c);
        // Sampled before the edit so the point at t = 0.25 can be compared afterwards.
        Vec3 quarter = curve(a, b).getPosition(0.25);
        // Sets the handle at endpoint 0 of the a–b curve to (0, 0, 5), which is read back as a
        // length of 5.
        send(new BezierHandleEditPayload(a, b, 0, new Vec3(0, 0, 5)));
        assertEquals(5, CoasterPeerCurveHandleLengths.getLengthAtEndpoint(curve(a, b), 0), 1e-9);
        assertTrue(curve(a, b).getPosition(0.25).z > quarter.z + 0.1, "the longer handle draws the curve's points out");
        assertTrue(done("curve_reshaped"));
        // at the joint the continuing leg takes the mirrored handle, so the track stays smooth
        Vec3 into = new Vec3(0.5, 0, -4).normalize();
        send(new BezierHandleEditPayload(a, b, 1, into.scale(4)));
        assertTrue(curve(a, b).axes.getSecond().distanceTo(into) < 1e-6, curve(a, b).axes.getSecond().toString());
        assertTrue(curve(b, c).axes.getFirst().distanceTo(into.reverse()) < 1e-6, curve(b, c).axes.getFirst().toString());
        Vec3 base = CoasterAnchorpointBlockEntity.worldCenterBase(level(), c);
        // The target is one block sideways and one block up from c's base, a 45° slope. The joint
        // banks by π/4, and the far normal's y becomes cos 45° = √0.5.
        assertTrue(send(new BezierTiltEditPayload(c, base.add(1, 1, 0))).contains("[action bar] Tilt: 45.0°"));
        assertEquals(Math.PI / 4, anchor(c).getJointBankRadians(), 1e-4);
        assertEquals(Math.sqrt(0.5), curve(b, c).normals.getSecond().y, 1e-3);
        Vec3 start = curve(b, c).starts.getSecond();
        Vec3 lift = CoasterAnchorpointBlockEntity.anchorLiftDirection(level(), c);
        // A target 2.9 blocks along the lift direction is stored as a lift of 1.5.
        assertTrue(send(new BezierLiftEditPayload(c, base.add(lift.scale(2.9)))).contains("[action bar] Lift: 1.5 m"));
        assertEquals(1.5f, anchor(c).getLiftBlocks(), 1e-5);
        assertEquals(1.0, curve(b, c).starts.getSecond().subtract(start).dot(lift), 1e-3); // from 0.5 to 1.5 along the banked up
    }

    @Test
    void editsFromTooFarOrWithoutBuildRightsAreDropped() {
        BlockPos a = new BlockPos(40, 63, 2), b = new BlockPos(40, 63, 12);
        place(a, b);
        join(a, b);
        String before = game.run("block 40 63 2") + game.run("block 40 63 12");
        Vec3 base = CoasterAnchorpointBlockEntity.worldCenterBase(level(), b);
        // The same four edits are replayed three times: in adventure mode, from about 390 blocks
        // away along z, and finally back near the start in survival.
        Runnable all = () -> {
            send(new BezierHandleEditPayload(a, b, 0, new Vec3(0, 0, 5)));
            send(new BezierTiltEditPayload(b, base.add(1, 1, 0)));
            send(new BezierLiftEditPayload(b, base.add(0, 3, 0)));
            send(new BezierOpenEndExtensionEditPayload(b, base.add(0, 0, 1)));
        };
        game.player.setGameMode(GameType.ADVENTURE);
        all.run();
        game.player.setGameMode(GameType.SURVIVAL);
        game.player.setPos(40.5, 64, 400);
        all.run();
        game.player.setPos(0.5, 64, 0.5);
        // Neither rejected round changed either block's printed state.
        assertEquals(before, game.run("block 40 63 2") + game.run("block 40 63 12"));
        all.run();
        // The last round changes the state, which shows the edits themselves were accepted when
        // allowed.
        assertTrue(!before.equals(game.run("block 40 63 2") + game.run("block 40 63 12")));
    }
}
