package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.client.track.BezierHandleDragManager;
import dev.samp.sampcoasters.client.track.BezierHandleEditMode;
import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Bezier handle editing, the part a windowless client reaches: the wrench on an anchor turns edit mode on and each tick picks the
 * handle under the crosshair. The drag itself starts on a GLFW right-button press, which no window ever reports.
 */
class HandleEditTest extends PodTestBase {
    @Test
    void wrenchEditsAnchorAndHoversHandle() {
        BlockPos anchor = new BlockPos(0, 63, 2);
        track(anchor, new BlockPos(0, 63, 8));
        game.run("give create:wrench");
        use(anchor, "north");
        assertEquals(anchor, BezierHandleEditMode.getActiveAnchor());

        var curve = ((CoasterAnchorpointBlockEntity) Minecraft.getInstance().level.getBlockEntity(anchor))
            .getAnchorPeerCurvesView().values().iterator().next();
        Vec3 tip = CoasterPeerCurveHandleLengths.controlPointWorld(curve.isPrimary() ? curve : curve.secondary(), 0);
        Vec3 d = tip.subtract(game.player.getEyePosition());
        game.localPlayer.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        game.localPlayer.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        game.tick(2);
        BezierHandleDragManager.HandlePick pick = BezierHandleDragManager.getHoverPick();
        assertNotNull(pick);
        assertEquals(0, pick.endpointIndex());
        assertTrue(BezierHandleDragManager.shouldSuppressVanillaUse(Minecraft.getInstance()));
    }
}
