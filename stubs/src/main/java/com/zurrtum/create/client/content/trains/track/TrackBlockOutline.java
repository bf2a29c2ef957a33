// Stand-in for Create's TrackBlockOutline: which point of a Create track curve the player aims at, and its highlight.
package com.zurrtum.create.client.content.trains.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackBlockEntity;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TrackBlockOutline {
    /** Reach of the pick, in blocks. */
    private static final int RANGE = 5;
    public static BezierPointSelection result;

    /**
     * Picks the nearest curve whose bounds the player's view ray meets among the track block entities within reach; the
     * hit point is on the bounds.
     */
    public static void pickCurves(Minecraft mc) {
        result = null;
        if (mc.player == null || mc.level == null)
            return;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 end = eye.add(mc.player.getViewVector(1).scale(RANGE));
        BlockPos c = mc.player.blockPosition();
        double best = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-RANGE, -RANGE, -RANGE), c.offset(RANGE, RANGE, RANGE))) {
            if (!(mc.level.getBlockEntity(p) instanceof TrackBlockEntity tbe))
                continue;
            for (BezierConnection bc : tbe.getConnections().values()) {
                AABB bounds = bc.getBounds();
                Optional<Vec3> hit = bounds.contains(eye) ? Optional.of(eye) : bounds.clip(eye, end);
                if (hit.isPresent() && hit.get().distanceToSqr(eye) < best) {
                    best = hit.get().distanceToSqr(eye);
                    result = new BezierPointSelection(tbe, new BezierTrackPointLocation(bc.getKey()), hit.get());
                }
            }
        }
    }

    /** Draws the selected curve's highlight, if any; called each frame (drawing does nothing here). */
    public static void drawCurveSelection(Minecraft mc, PoseStack ms, MultiBufferSource buffer, Vec3 camera) {
    }

    public record BezierPointSelection(TrackBlockEntity blockEntity, BezierTrackPointLocation loc, Vec3 vec) {
    }

    public record BezierTrackPointLocation(BlockPos curveTarget) {
    }
}
