/*
 * Builds a straight support girder from an anchorpoint block's base to the junction plate where a
 * bezier track end meets it, as a column of equal-height tiers. Both public methods compute the
 * same geometry. One creates Flywheel transformed instances under a root translation, and the
 * other draws cached partials straight into a vertex consumer with packed light. Both bail out
 * when the junction plate rules say no girder belongs there, when no endpoint spine exists, or
 * when the span is shorter than 0.125 blocks. Every tier shares one orientation: model Y runs
 * along the span, twisted about it to follow the track frame.
 */
package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.render.CachedBuffers;
import com.zurrtum.create.client.content.trains.track.TrackRenderer;
import com.zurrtum.create.client.flywheel.api.instance.InstancerProvider;
import com.zurrtum.create.client.flywheel.lib.instance.InstanceTypes;
import com.zurrtum.create.client.flywheel.lib.instance.TransformedInstance;
import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;
import com.zurrtum.create.client.flywheel.lib.transform.TransformStack;
import com.zurrtum.create.client.foundation.render.SpecialModels;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterTrackGauge;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CoasterTrackAnchorGirderBeam {

    private CoasterTrackAnchorGirderBeam() {}

    /**
     * @param visualOrigin translation applied to every girder instance as the root transform.
     */
    @Nullable
    public static TransformedInstance[] createFlywheelGirders(
        InstancerProvider instancerProvider,
        Level level,
        BezierConnection bc,
        BlockPos anchorEndpoint,
        Vec3 visualOrigin
    ) {
        // Returning null rather than an empty array tells the caller that no instances were
        // allocated.
        if (!CoasterTrackAnchorJunctionPlate.shouldRenderGirderAt(level, anchorEndpoint, bc)) {
            return null;
        }
        var frame = CoasterTrackAnchorJunctionPlate.spineAtEndpoint(bc, anchorEndpoint, level);
        if (frame == null) {
            return null;
        }
        // Offsets are measured from the primary connection's first block entity position, so a
        // secondary connection resolves to the same origin as its primary.
        BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
        Vec3 curveOrigin = Vec3.atLowerCornerOf(p.bePositions.getFirst());
        Vec3 anchorRel = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorEndpoint).subtract(curveOrigin);
        Vec3 plateRel = CoasterTrackAnchorJunctionPlate.junctionPlateCenterInHostRelativeSpace(frame);
        Vec3 dir = plateRel.subtract(anchorRel);
        double lenSq = dir.lengthSqr();
        // Guards the normalization below against dividing by a near-zero length.
        if (lenSq < 1.0e-10) {
            return null;
        }
        double span = Math.sqrt(lenSq);
        if (span < 0.125) {
            return null;
        }
        dir = dir.scale(1.0 / span);

        // The tier height splits the span evenly across the segment count, so a count of 4 for a
        // 3.0-block span gives tiers 0.75 tall; the count must be positive for this division to
        // mean anything.
        int n = CoasterTrackGauge.anchorGirderHybridSegmentCount(span);
        double tierWorldHeight = span / (double) n;
        // The girder model is one block tall, so scaling Y by the tier height stretches each copy
        // to fill exactly its tier.
        float scaleY = (float) (tierWorldHeight / 1.0);

        PartialModel girderPartial = CoasterTrackAnchorGirderModel.partialForAnchor(level, anchorEndpoint);
        TransformedInstance[] inst = new TransformedInstance[n];
        // One instancer for the flattened partial fills all n slots of the array in a single call.
        instancerProvider.instancer(InstanceTypes.TRANSFORMED, SpecialModels.flatChunk(girderPartial))
            .createInstances(inst);

        // The root pose carries only the visual origin; each instance's final transform is root
        // multiplied by its local pose.
        PoseStack root = new PoseStack();
        TransformStack.of(root).translate(visualOrigin);

        // The orientation depends only on the span direction and frame, so it is computed once for
        // all tiers.
        Quaternionf q = girderOrientationAlongSpan(dir, frame);
        for (int i = 0; i < n; i++) {
            PoseStack local = new PoseStack();
            // Step order matters: move to the anchor, rotate, step i tiers along the rotated Y
            // (tier 2 at height 0.75 starts 1.5 along the span), scale Y, then shift by half a
            // block in X and Z so the unit model is centred on the span line.
            TransformStack.of(local).translate(anchorRel);
            local.mulPose(new Matrix4f().rotation(q));
            TransformStack.of(local).translate(0.0F, (float) ((double) i * tierWorldHeight), 0.0F);
            TransformStack.of(local).scale(1.0F, scaleY, 1.0F);
            TransformStack.of(local).translate(-0.5F, 0.0F, -0.5F);
            inst[i].setTransform(root).mul(local.last()).setChanged();
        }
        return inst;
    }

    /** @param curveHostPos block position whose lower corner is the origin of the girder offsets. */
    public static void renderBerGirders(
        Level level,
        BezierConnection bc,
        BlockPos anchorEndpoint,
        BlockPos curveHostPos,
        PoseStack ms,
        VertexConsumer vb
    ) {
        if (!CoasterTrackAnchorJunctionPlate.shouldRenderGirderAt(level, anchorEndpoint, bc)) {
            return;
        }
        var frame = CoasterTrackAnchorJunctionPlate.spineAtEndpoint(bc, anchorEndpoint, level);
        if (frame == null) {
            return;
        }
        // Unlike the instanced path, the origin here is the supplied host position rather than the
        // primary connection's first position.
        Vec3 curveOrigin = Vec3.atLowerCornerOf(curveHostPos);
        Vec3 anchorRel = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorEndpoint).subtract(curveOrigin);
        Vec3 plateRel = CoasterTrackAnchorJunctionPlate.junctionPlateCenterForVisualRoot(frame);
        Vec3 dir = plateRel.subtract(anchorRel);
        double lenSq = dir.lengthSqr();
        if (lenSq < 1.0e-10) {
            return;
        }
        double span = Math.sqrt(lenSq);
        if (span < 0.125) {
            return;
        }
        dir = dir.scale(1.0 / span);

        int n = CoasterTrackGauge.anchorGirderHybridSegmentCount(span);
        double tierWorldHeight = span / (double) n;
        float scaleY = (float) tierWorldHeight;

        PartialModel girderPartial = CoasterTrackAnchorGirderModel.partialForAnchor(level, anchorEndpoint);
        BlockState air = Blocks.AIR.defaultBlockState();
        // A single light value sampled at the anchor is used for every tier.
        int light = CoasterTrackAnchorJunctionPlate.packBerLight(level, anchorEndpoint);
        Quaternionf q = girderOrientationAlongSpan(dir, frame);

        for (int i = 0; i < n; i++) {
            PoseStack local = new PoseStack();
            TransformStack.of(local).translate(anchorRel);
            local.mulPose(new Matrix4f().rotation(q));
            TransformStack.of(local).translate(0.0F, (float) ((double) i * tierWorldHeight), 0.0F);
            TransformStack.of(local).scale(1.0F, scaleY, 1.0F);
            TransformStack.of(local).translate(-0.5F, 0.0F, -0.5F);
            // Local transforms go into the cached buffer and the caller's current pose is applied
            // at render time, so the caller's stack supplies the world placement.
            CachedBuffers.partial(girderPartial, air)
                .mulPose(local.last().pose())
                .mulNormal(local.last().normal())
                .light(light)
                .renderInto(ms.last(), vb);
        }
    }

    /** Aligns the girder's Y axis with the span and twists it about the span to follow the track frame ({@link TrackRenderer#getModelAngles}). */
    private static Quaternionf girderOrientationAlongSpan(Vec3 spanDir, CoasterTrackAnchorJunctionPlate.EndpointSpine frame) {
        Quaternionf yAligned = yAxisToDirection((float) spanDir.x, (float) spanDir.y, (float) spanDir.z);
        // Rebuilds the track's model rotation in Y, X, Z order from the frame's lateral and chord
        // vectors.
        Vec3 angles = TrackRenderer.getModelAngles(frame.lateral(), frame.chordIntoTrack());
        Quaternionf trackFrame = new Quaternionf()
            .rotateY((float) angles.y)
            .rotateX((float) angles.x)
            .rotateZ((float) angles.z);
        Vector3f trackX = trackFrame.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f trackZ = trackFrame.transform(new Vector3f(0.0F, 0.0F, 1.0F));
        Vec3 axis = spanDir.normalize();
        // The target sideways axis is the track's X projected flat against the span; if track X
        // runs along the span, track Z is used instead.
        Vec3 targetX = projectOntoPlane(new Vec3(trackX.x, trackX.y, trackX.z), axis);
        if (targetX.lengthSqr() < 1.0e-12) {
            targetX = projectOntoPlane(new Vec3(trackZ.x, trackZ.y, trackZ.z), axis);
        }
        // If both projections collapse, no twist can be defined and the plain alignment is
        // returned.
        if (targetX.lengthSqr() < 1.0e-12) {
            return yAligned;
        }
        targetX = targetX.normalize();

        Vector3f modelX = yAligned.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vec3 currentX = projectOntoPlane(new Vec3(modelX.x, modelX.y, modelX.z), axis);
        if (currentX.lengthSqr() < 1.0e-12) {
            return yAligned;
        }
        currentX = currentX.normalize();
        // Signed angle from current to target about the span: sin comes from the triple product,
        // cos from the dot. For current (1,0,0), target (0,0,-1) and axis (0,1,0), sin is 1 and
        // cos is 0, so the twist is π/2.
        double sin = axis.dot(currentX.cross(targetX));
        double cos = currentX.dot(targetX);
        float twist = (float) Math.atan2(sin, cos);
        // Twists under 1e-4 radians are ignored; otherwise the twist is applied after the Y
        // alignment by premultiplying.
        return Math.abs(twist) < 1.0e-4F
            ? yAligned
            : new Quaternionf().rotationAxis(twist, (float) axis.x, (float) axis.y, (float) axis.z).mul(yAligned);
    }

    /**
     * Removes the component of v along the normal; the normal is normalized first, so a non-unit
     * normal still works.
     */
    private static Vec3 projectOntoPlane(Vec3 v, Vec3 planeNormal) {
        Vec3 n = planeNormal.normalize();
        return v.subtract(n.scale(v.dot(n)));
    }

    /**
     * Shortest-arc rotation taking +Y onto the given direction; a zero direction or one already
     * along +Y yields identity.
     */
    private static Quaternionf yAxisToDirection(float dx, float dy, float dz) {
        Vector3f from = new Vector3f(0, 1, 0);
        Vector3f to = new Vector3f(dx, dy, dz);
        if (to.lengthSquared() < 1.0e-12f) {
            return new Quaternionf();
        }
        to.normalize();
        float dot = from.dot(to);
        if (dot > 0.9999F) {
            return new Quaternionf();
        }
        // Opposite directions leave the cross product undefined, so a half turn about X is used,
        // since any axis perpendicular to Y works.
        if (dot < -0.9999F) {
            return new Quaternionf().rotationAxis((float) Math.PI, 1.0F, 0.0F, 0.0F);
        }
        Vector3f axis = new Vector3f(from).cross(to);
        if (axis.lengthSquared() < 1.0e-12f) {
            return new Quaternionf();
        }
        axis.normalize();
        // Clamping guards acos against a dot product pushed slightly past ±1 by rounding.
        float angle = (float) Math.acos(Mth.clamp(dot, -1.0F, 1.0F));
        return new Quaternionf().rotationAxis(angle, axis.x, axis.y, axis.z);
    }
}
