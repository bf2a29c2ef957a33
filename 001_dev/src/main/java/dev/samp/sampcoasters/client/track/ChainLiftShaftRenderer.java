package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zurrtum.create.client.catnip.render.CachedBuffers;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;
import com.zurrtum.create.client.catnip.render.SuperByteBuffer;
import com.zurrtum.create.client.content.kinetics.base.KineticBlockEntityRenderer;

import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.track.anchor.ChainLiftClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renderer for anchor chain-lift shafts: draws Create's shaft model for each chain-lift anchor
 * in camera-relative space, spun by Create's kinetic angle, into the
 * {@link PonderRenderTypes#getEntityBlockCutout()} pass. Anchors on a sub-level are skipped.
 */
@Environment(EnvType.CLIENT)
public final class ChainLiftShaftRenderer {

    private ChainLiftShaftRenderer() {}

    /**
     * Squared so the per-anchor check can use distanceToSqr without a square root; 96 * 96 = 9216,
     * a 96-block radius.
     */
    private static final double MAX_RENDER_DIST_SQ = 96 * 96;

    private static int diagFrame;

    /**
     * Render every live chain-lift anchor shaft within range into {@code buffer}'s cutout entity pass,
     * using Create's shaft model for the anchor's shaft axis.
     */
    public static void renderInto(CoasterBuffer buffer, PoseStack ms, Vec3 camera, float partialTick, Level level) {
        if (level == null)
            return;
        // Works on a snapshot, so changes to the index during the loop do not affect this pass.
        List<CoasterAnchorpointBlockEntity> anchors = ChainLiftClientIndex.snapshotAnchors();
        if (anchors.isEmpty())
            return;

        // One consumer is fetched for the whole pass; every shaft goes into the same cutout entity
        // buffer.
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockCutout());
        for (CoasterAnchorpointBlockEntity anchor : anchors) {
            // Snapshot entries can be stale: removed anchors, anchors from another level and
            // anchors whose shaft was taken away are skipped.
            if (anchor.isRemoved() || anchor.getLevel() != level || !anchor.hasChainLiftShaft())
                continue;
            Direction.Axis axis = anchor.getChainLiftShaftAxis();
            if (axis == null)
                continue;
            BlockPos pos = anchor.getBlockPos();
            // Sub-level anchors are left out of this pass and never drawn here.
            if (CoasterPathGraphManager.anchorBlockIsOnPod(level, pos))
                continue;
            double cx = pos.getX() + 0.5;
            double cy = pos.getY() + 0.5;
            double cz = pos.getZ() + 0.5;
            // The distance is measured to the block centre, so an anchor at (10, 64, 10) is tested
            // at (10.5, 64.5, 10.5).
            if (camera.distanceToSqr(cx, cy, cz) > MAX_RENDER_DIST_SQ)
                continue;

            int light = packedLight(level, pos);

            BlockState shaftState = KineticBlockEntityRenderer.shaft(axis);
            float angleDeg = KineticBlockEntityRenderer.getAngleForBe(anchor, pos, axis);

            SuperByteBuffer model = CachedBuffers.block(KineticBlockEntityRenderer.KINETIC_BLOCK, shaftState);
            // A fresh stack instead of ms: positions are made camera-relative by subtracting the
            // camera here, so ms's pose is not applied.
            PoseStack ps = new PoseStack();
            ps.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            // Rotating about the block centre keeps the shaft in its cell; without the translate
            // pair it would swing around the block's corner.
            ps.translate(0.5f, 0.5f, 0.5f);
            // The kinetic angle is in degrees and the rotation takes radians, e.g. 90 degrees
            // becomes about 1.5708.
            ps.mulPose(axisRotation(axis, (float) Math.toRadians(angleDeg)));
            ps.translate(-0.5f, -0.5f, -0.5f);
            model.light(light).renderInto(ps.last(), vc);
        }
    }

    /** A fresh {@link PoseStack} whose top pose and normal equal those of {@code ms}. */
    static PoseStack copyOf(PoseStack ms) {
        PoseStack ps = new PoseStack();
        ps.last().pose().set(ms.last().pose());
        ps.last().normal().set(ms.last().normal());
        return ps;
    }

    /** The top pose of {@code ms} composed with the top pose of {@code local}. */
    static PoseStack.Pose bakedLast(PoseStack ms, PoseStack local) {
        // The copy keeps ms untouched; local's pose and normal are applied after ms's.
        PoseStack ps = copyOf(ms);
        ps.last().pose().mul(local.last().pose());
        ps.last().normal().mul(local.last().normal());
        return ps.last();
    }

    private static Quaternionf axisRotation(Direction.Axis axis, float rad) {
        return switch (axis) {
            case X -> Axis.XP.rotation(rad);
            case Y -> Axis.YP.rotation(rad);
            case Z -> Axis.ZP.rotation(rad);
        };
    }

    /**
     * Render the anchor's own block model with its bore rotated about the face normal so that it
     * lines up with the given shaft axis.
     */
    private static void renderCasingBody(VertexConsumer vc, CoasterAnchorpointBlockEntity anchor,
            BlockPos pos, Direction.Axis shaftAxis, Vec3 camera, int light) {
        BlockState anchorState = anchor.getBlockState();
        if (!anchorState.hasProperty(CoasterAnchorpointBlock.FACING))
            return;
        Direction facing = anchorState.getValue(CoasterAnchorpointBlock.FACING);

        SuperByteBuffer body = CachedBuffers.block(anchorState);

        // Align the body's facing-transformed bore direction with the shaft axis by a single rotation
        // about the face normal, around the block center. Already-aligned anchors skip the rotation.
        float radians = shaftAlignmentRadians(facing, shaftAxis);
        PoseStack ps = new PoseStack();
        ps.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        // Angles below 1e-4 rad count as aligned and add no rotation, which avoids a near-identity
        // quaternion.
        if (Math.abs(radians) > 1e-4f) {
            Vec3 n = facing.getUnitVec3();
            ps.translate(0.5f, 0.5f, 0.5f);
            ps.mulPose(new org.joml.Quaternionf().rotationAxis(radians, (float) n.x, (float) n.y, (float) n.z));
            ps.translate(-0.5f, -0.5f, -0.5f);
        }
        body.light(light).renderInto(ps.last(), vc);
    }

    /**
     * Signed rotation angle, in radians, about the face normal that turns the body's bore
     * (after the facing rotation) onto the shaft axis.
     */
    private static float shaftAlignmentRadians(Direction facing, Direction.Axis shaftAxis) {
        Vec3 modelBore = boreAfterFacing(facing);
        Vec3 shaftDir = axisUnit(shaftAxis);
        Vec3 faceNormal = facing.getUnitVec3();
        return (float)signedAngleRadians(faceNormal, modelBore, shaftDir);
    }

    /** The bore direction for a body built along model +Z, then rotated by the
     *  blockstate's yRot (Y) and xRot (X). */
    private static Vec3 boreAfterFacing(Direction facing) {
        int[] r = blockstateRotations(facing);
        // The blockstate rotations are applied with negated angles, Y first and then X, to the
        // model's +Z bore.
        Vector3f bore = new org.joml.Quaternionf()
            .rotateY((float) Math.toRadians(-r[1])).rotateX((float) Math.toRadians(-r[0]))
            .transform(new Vector3f(0, 0, 1));
        return new Vec3(bore.x(), bore.y(), bore.z());
    }

    /** {xRot, yRot} degrees for each facing. */
    private static int[] blockstateRotations(Direction facing) {
        return switch (facing) {
            // Each pair is {xRot, yRot}; EAST is {90, 90}, so the bore gets an X turn of -90 and a
            // Y turn of -90.
            case DOWN -> new int[] {180, 0};
            case UP -> new int[] {0, 0};
            case NORTH -> new int[] {90, 0};
            case SOUTH -> new int[] {270, 0};
            case EAST -> new int[] {90, 90};
            case WEST -> new int[] {90, 270};
        };
    }

    private static Vec3 axisUnit(Direction.Axis axis) {
        return switch (axis) {
            case X -> new Vec3(1, 0, 0);
            case Y -> new Vec3(0, 1, 0);
            case Z -> new Vec3(0, 0, 1);
        };
    }

    /** Signed angle (radians) about {@code axis} (right-handed) that rotates {@code from} onto {@code to}.
     *  Both are projected into the plane perpendicular to the axis first. */
    private static double signedAngleRadians(Vec3 axis, Vec3 from, Vec3 to) {
        Vec3 a = projectOntoPlane(from, axis);
        Vec3 b = projectOntoPlane(to, axis);
        // When from or to is parallel to the axis, its projection is close to zero and has no
        // direction, so the angle is 0.
        if (a.lengthSqr() < 1e-12 || b.lengthSqr() < 1e-12)
            return 0;
        a = a.normalize();
        b = b.normalize();
        Vec3 n = axis.normalize();
        // The sign comes from the cross product against the axis, so a 90-degree turn one way
        // gives +pi/2 and the other way gives -pi/2. atan2 keeps the result in [-pi, pi].
        double sin = n.dot(a.cross(b));
        double cos = a.dot(b);
        return Math.atan2(sin, cos);
    }

    private static Vec3 projectOntoPlane(Vec3 v, Vec3 planeNormal) {
        Vec3 n = planeNormal.normalize();
        return v.subtract(n.scale(v.dot(n)));
    }

    /** Packed lightmap coordinates: sky light in bits 20 and up, block light in bits 4 and up. */
    private static int packedLight(Level level, BlockPos pos) {
        int bl = level.getBrightness(LightLayer.BLOCK, pos);
        int sl = level.getBrightness(LightLayer.SKY, pos);
        // Both levels are 0..15, so sky 15 and block 7 pack to (15 << 20) | (7 << 4) = 15728752.
        return (sl << 20) | (bl << 4);
    }

}
