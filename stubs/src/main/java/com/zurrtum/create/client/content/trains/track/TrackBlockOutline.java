// Stand-in for Create's TrackBlockOutline: which point of a Create track curve the player aims at, and its highlight.
package com.zurrtum.create.client.content.trains.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.AllShapes;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackBlockEntity;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class TrackBlockOutline {
    /** Reach of the pick, in blocks. */
    private static final int RANGE = 5;
    public static BezierPointSelection result;

    /**
     * Picks the curve the look meets first among the track block entities within reach: each curve is cut at its
     * segment boundaries into pieces, each a box as wide as the track and as thick as a straight track piece, laid along
     * the piece and turned by the curve's normal. A piece counts only where the look meets it nearer than the block under
     * the crosshair; the hit point is where the look meets it.
     */
    public static void pickCurves(Minecraft mc) {
        result = null;
        if (mc.player == null || mc.level == null)
            return;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1).scale(RANGE);
        double best = mc.hitResult == null || mc.hitResult.getType() == HitResult.Type.MISS ? RANGE * RANGE
            : mc.hitResult.getLocation().distanceToSqr(eye);
        BlockPos c = mc.player.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-RANGE, -RANGE, -RANGE), c.offset(RANGE, RANGE, RANGE))) {
            if (!(mc.level.getBlockEntity(p) instanceof TrackBlockEntity tbe))
                continue;
            for (BezierConnection bc : tbe.getConnections().values()) {
                if (!bc.getBounds().contains(eye) && bc.getBounds().clip(eye, eye.add(look)).isEmpty())
                    continue;
                for (int i = 0; i < bc.getSegmentCount(); i++) {
                    double t0 = bc.getSegmentT(i), t1 = bc.getSegmentT(i + 1);
                    Optional<Vec3> hit = meetPiece(eye, look, bc.getPosition(t0), bc.getPosition(t1), bc.getNormal((t0 + t1) / 2));
                    if (hit.isPresent() && hit.get().distanceToSqr(eye) < best) {
                        best = hit.get().distanceToSqr(eye);
                        result = new BezierPointSelection(tbe, new BezierTrackPointLocation(bc.getKey()), hit.get());
                    }
                }
            }
        }
    }

    /** Where the look (from the eye, its length the reach) meets the piece from a to b, with the track's up vector. */
    private static Optional<Vec3> meetPiece(Vec3 eye, Vec3 look, Vec3 a, Vec3 b, Vec3 normal) {
        double length = b.distanceTo(a);
        if (length < 1e-6)
            return Optional.empty();
        Vec3 along = b.subtract(a).scale(1 / length);
        Vec3 side = along.cross(normal).normalize();
        Vec3 up = side.cross(along);
        AABB track = AllShapes.TRACK_ORTHO.get(Direction.SOUTH).bounds();
        double halfWidth = track.getXsize() / 2, halfHeight = track.getYsize() / 2;
        Vec3 from = eye.subtract(a);
        Vec3 start = new Vec3(from.dot(side), from.dot(up), from.dot(along));
        Vec3 end = start.add(look.dot(side), look.dot(up), look.dot(along));
        return new AABB(-halfWidth, -halfHeight, 0, halfWidth, halfHeight, length).clip(start, end)
            .map(h -> a.add(side.scale(h.x)).add(up.scale(h.y)).add(along.scale(h.z)));
    }

    /** Draws the selected curve's highlight, if any; called each frame (drawing does nothing here). */
    public static void drawCurveSelection(Minecraft mc, PoseStack ms, MultiBufferSource buffer, Vec3 camera) {
    }

    public record BezierPointSelection(TrackBlockEntity blockEntity, BezierTrackPointLocation loc, Vec3 vec) {
    }

    public record BezierTrackPointLocation(BlockPos curveTarget) {
    }
}
