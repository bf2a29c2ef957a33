package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.balloon.BalloonResolve;
import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Shared placement resolution for rivets (client preview and server placement).
 *
 * <p>Free placement uses the exact block-local hit coordinates; grid placement snaps the two axes
 * parallel to the clicked face to half blocks.
 *
 * <p>Orientation (see {@link #zoneOrientationForFace}): zone +Y lies along the clicked face's
 * outward normal, optionally twisted around it by the Y rotation, and follows the host pod's pose.
 */
public final class RivetPlacement {
    private RivetPlacement() {}

    /** Grid spacing when snapping the hit point to blocks. */
    private static final double SNAP_GRID_BLOCKS = 0.5;

    /** Allowed Y-rotation tab angles in degrees. */
    public static final int[] Y_ROTATION_DEGREES = {0, 15, 30, 45, 60, 75};

    /** Look direction within this angle of the host outward normal keeps the stored Y rotation. */
    private static final double LOOK_NORMAL_SNAP_COS = Math.cos(Math.toRadians(45.0));

    /** Distal LOCK target: 3 blocks from the host face along its outward normal. */
    public static final double HOST_LOCK_DISTAL_BLOCKS = 3.0;

    /**
     * A value not in the tab list, such as 90, restarts at 0; the last tab, 75, wraps back to 0.
     */
    public static int cycleYRotationDegrees(int current) {
        for (int i = 0; i < Y_ROTATION_DEGREES.length; i++) {
            if (Y_ROTATION_DEGREES[i] == current) {
                return Y_ROTATION_DEGREES[(i + 1) % Y_ROTATION_DEGREES.length];
            }
        }
        return Y_ROTATION_DEGREES[0];
    }

    /**
     * -15 becomes 345 and 360 becomes 0; floorMod never returns a negative here.
     */
    public static int wrapYRotationDegrees(int degrees) {
        return Math.floorMod(degrees, 360);
    }

    /**
     * Y rotation derived from the look direction projected onto the host face plane. When the look
     * is within 45° of the outward normal (or has no usable in-plane part), the stored rotation is
     * kept.
     */
    public static int yRotationFromLook(Level level, Resolved placement, Vec3 lookDirection, int storedYRotationDegrees) {
        Vec3 outward = hostFaceOutwardWorld(level, placement);
        // A near-zero normal from the host pose falls back to the unrotated face normal so
        // normalize has a direction to work with.
        if (outward.lengthSqr() < 1.0e-12) {
            outward = Vec3.atLowerCornerOf(placement.face().getUnitVec3i());
        }
        outward = outward.normalize();
        Vec3 look = lookDirection.normalize();
        // abs() treats looking into the face and looking away from it alike; within 45° (cos ≈
        // 0.707) the in-plane part is too short to steer by.
        if (Math.abs(look.dot(outward)) >= LOOK_NORMAL_SNAP_COS) {
            return wrapYRotationDegrees(storedYRotationDegrees);
        }
        // Removing the normal component leaves the look's projection onto the face plane.
        Vec3 onPlane = look.subtract(outward.scale(look.dot(outward)));
        if (onPlane.lengthSqr() < 1.0e-8) {
            return wrapYRotationDegrees(storedYRotationDegrees);
        }
        onPlane = onPlane.normalize();
        // Signed angle from the zero-twist forward axis to the projected look direction around the
        // host face outward axis.
        Vec3 reference = referenceForwardWorld(level, placement);
        // atan2 of (sin, cos) gives -180..180 degrees; after rounding and wrapping, -30 becomes
        // 330. The result is any whole degree, not one of the tab values.
        double sin = reference.cross(onPlane).dot(outward);
        double cos = reference.dot(onPlane);
        return wrapYRotationDegrees((int) Math.round(Math.toDegrees(Math.atan2(sin, cos))));
    }

    /** World-space +Z (forward) axis of a zero-twist placement at the host face. */
    public static Vec3 referenceForwardWorld(Level level, Resolved placement) {
        // The reference is built with zero twist so the angle is measured from a fixed axis rather
        // than from the placement's current rotation.
        Resolved zeroTwist = new Resolved(
                placement.host(), placement.face(), placement.lx(), placement.ly(), placement.lz(), 0);
        Quaterniond world = worldOrientation(level, zeroTwist);
        Vector3d forward = new Vector3d(0.0, 0.0, 1.0);
        world.transform(forward);
        return new Vec3(forward.x, forward.y, forward.z).normalize();
    }

    /** World-space +X (right) axis of the placement, including its Y rotation. */
    public static Vec3 referenceRightWorld(Level level, Resolved placement) {
        Quaterniond world = worldOrientation(level, placement);
        Vector3d right = new Vector3d(1.0, 0.0, 0.0);
        world.transform(right);
        return new Vec3(right.x, right.y, right.z).normalize();
    }

    /**
     * Y-rotation tab degrees in effect: free mode follows {@link #yRotationFromLook}; grid mode
     * uses the stored tab value.
     */
    public static int effectiveYRotationDegrees(
            Level level, BlockHitResult hit, boolean freePosition, int tabYRotationDegrees, Vec3 lookDirection) {
        return freePosition ? yRotationFromLook(level, resolve(hit, true), lookDirection, tabYRotationDegrees) : tabYRotationDegrees;
    }

    /**
     * True when the crosshair would place on or next to an existing rivet — direct hit, or an AABB
     * overlap check for the preview/click candidate.
     */
    public static boolean crosshairTargetsExistingRivet(Level level, BlockHitResult hit, boolean freePosition,
                                                        int tabYRotationDegrees, Vec3 lookDirection) {
        // A direct hit on a rivet cell answers without building the preview box.
        if (isRivetAt(level, hit.getBlockPos())) return true;
        int yRotation = effectiveYRotationDegrees(level, hit, freePosition, tabYRotationDegrees, lookDirection);
        Resolved placement = resolve(hit, freePosition).withYRotation(yRotation);
        return placementOverlapsExistingRivet(level, placement);
    }

    /**
     * True when {@code entity}'s crosshair is on an existing rivet block.
     *
     * <p>Uses {@link ClipContext.Block#OUTLINE}, unlike {@link #findPlacementHit}'s collider ray.
     */
    public static boolean looksAtExistingRivet(Level level, Entity entity) {
        BlockHitResult hit = findHit(level, entity, ClipContext.Block.OUTLINE);
        return hit != null && isRivetAt(level, hit.getBlockPos());
    }

    /** The rivet placement hit for {@code entity}'s crosshair — collider raycast within reach. */
    @Nullable
    public static BlockHitResult findPlacementHit(Level level, Entity entity) {
        return findHit(level, entity, ClipContext.Block.COLLIDER);
    }

    @Nullable
    private static BlockHitResult findHit(Level level, Entity entity, ClipContext.Block blockMode) {
        // Entities that are not players use a fixed 5-block reach.
        double reach = entity instanceof Player player ? player.blockInteractionRange() : 5.0;
        Vec3 from = entity.getEyePosition(1.0F);
        Vec3 to = from.add(entity.getViewVector(1.0F).scale(reach));
        BlockHitResult hit = level.clip(new ClipContext(from, to, blockMode, ClipContext.Fluid.NONE, entity));
        // A miss yields null rather than a MISS result; callers test for null.
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    /**
     * {@code freePosition} uses the exact (clamped) hit coordinates. Grid mode snaps the non-face
     * axes to {@link #SNAP_GRID_BLOCKS}. The face axis stays at the hit plane.
     */
    public static Resolved resolve(BlockHitResult hit, boolean freePosition) {
        BlockPos host = hit.getBlockPos();
        Direction face = hit.getDirection();
        Vec3 local = hit.getLocation().subtract(Vec3.atLowerCornerOf(host));
        // Clamping keeps each offset within [0, 1] even if the hit point lies on or past the cell
        // boundary.
        double lx = Mth.clamp(local.x, 0.0, 1.0);
        double ly = Mth.clamp(local.y, 0.0, 1.0);
        double lz = Mth.clamp(local.z, 0.0, 1.0);
        // Only the two in-plane axes snap. An UP-face hit at (0.37, 1.0, 0.81) becomes (0.5, 1.0,
        // 1.0).
        if (!freePosition) {
            switch (face.getAxis()) {
                case X -> { ly = snapHalfBlock(ly); lz = snapHalfBlock(lz); }
                case Y -> { lx = snapHalfBlock(lx); lz = snapHalfBlock(lz); }
                case Z -> { lx = snapHalfBlock(lx); ly = snapHalfBlock(ly); }
            }
        }
        return new Resolved(host, face, lx, ly, lz);
    }

    public static boolean isValidPlacement(Level level, Resolved placement) {
        if (isRivetAt(level, placement.host())) return false;
        if (isBalloonHost(level, placement.host())) return false;
        return !placementOverlapsExistingRivet(level, placement);
    }

    /** True when {@code pos} is a balloon block or lies in a live balloon pod; rivets cannot attach there. */
    public static boolean isBalloonHost(Level level, BlockPos pos) {
        if (BalloonResolve.isBalloonBlockState(level.getBlockState(pos))) return true;
        Pod sub = Pods.at(level, pos);
        return sub != null && !sub.isRemoved() && BalloonResolve.isBalloonPod(sub);
    }

    public static boolean isRivetAt(Level level, BlockPos pos) {
        if (level.getBlockState(pos).is(SampCoastersBlocks.RIVET.get())) return true;
        Pod sub = Pods.at(level, pos);
        if (sub == null || sub.isRemoved()) return false;
        // A pod counts as a rivet only at its zone centre cell, and only when the zone's block at
        // local origin is a rivet.
        BlockPos rivetCell = sub.zone().center();
        if (!pos.equals(rivetCell)) return false;
        return sub.zone().localBlocks().getBlockState(BlockPos.ZERO).is(SampCoastersBlocks.RIVET.get());
    }

    /** True if {@code sub} is a zone-hosted rivet (or a pod whose center block is a rivet). */
    public static boolean isRivetHostedPod(Level level, Pod sub) {
        if (sub == null || sub.isRemoved()) return false;
        return RivetHostKey.isRivetPod(sub)
                || level.getBlockState(sub.zone().center()).is(SampCoastersBlocks.RIVET.get());
    }

    /** {@link #isRivetHostedPod} by world block position. */
    public static boolean isRivetHostedPlacement(Level level, BlockPos clickedPos) {
        return isRivetHostedPod(level, Pods.at(level, clickedPos));
    }

    /**
     * True when sampphysics' placement collision check should not reject this placement: the
     * clicked cell lies in a rivet pod, or its box overlaps one.
     */
    public static boolean shouldBypassSampPlacementCollision(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        BlockPos clickedPos = ctx.getClickedPos();
        Pod host = Pods.at(level, clickedPos);
        if (isRivetHostedPod(level, host)) return true;
        // The probe is the clicked cell's unit box. When the cell lies in a pod, it is first
        // mapped through that pod's pose with boxToWorld.
        AABB probe = new AABB(clickedPos);
        if (host != null) {
            probe = host.pose().boxToWorld(probe);
        }
        for (Pod candidate : Pods.overlapping(level, probe)) {
            if (isRivetHostedPod(level, candidate)) return true;
        }
        return false;
    }

    /** True when any block cell touched by the placement's preview box holds a rivet. */
    public static boolean placementOverlapsExistingRivet(Level level, Resolved placement) {
        AABB box = previewAabb(placement);
        // The axis-aligned bounds of a twisted box can reach more cells than the box itself.
        // betweenClosed is inclusive, so a bound lying exactly on an integer also checks the next
        // cell.
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (isRivetAt(level, pos)) return true;
        }
        return false;
    }

    /** Axis-aligned bounds of the oriented preview box. */
    public static AABB previewAabb(Resolved placement) {
        PreviewOutline outline = previewOutline(placement);
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 corner : previewCorners(outline)) {
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Oriented preview box centred on the face anchor, thin along the face normal. */
    public static PreviewOutline previewOutline(Resolved placement) {
        // The box is 0.625 blocks square and 0.125 thick. The thin extent lies along zone +Y, the
        // face normal, and the box is centred on the face anchor, so it straddles the face plane.
        double halfSide = 0.3125;
        double halfDepth = 0.0625;
        Quaterniond orientation = zoneOrientationForFace(placement.face(), placement.yRotationDegrees());
        // The columns of the rotation matrix are the rotated local X, Y and Z axes.
        Matrix3d basis = new Matrix3d().set(orientation);
        Vector3d axisRight = basis.getColumn(0, new Vector3d());
        Vector3d axisUp = basis.getColumn(1, new Vector3d());
        Vector3d axisForward = basis.getColumn(2, new Vector3d());
        return new PreviewOutline(faceAnchorZone(placement), vec3(axisRight), vec3(axisUp), vec3(axisForward),
                halfSide, halfDepth, halfSide);
    }

    private static Vec3[] previewCorners(PreviewOutline outline) {
        Vec3 center = outline.center();
        Vec3 axisRight = outline.axisRight();
        Vec3 axisUp = outline.axisUp();
        Vec3 axisForward = outline.axisForward();
        Vec3[] corners = new Vec3[8];
        int index = 0;
        // Each of the eight sign combinations gives one corner of the box.
        for (int sx = 0; sx < 2; sx++) {
            for (int sy = 0; sy < 2; sy++) {
                for (int sz = 0; sz < 2; sz++) {
                    double fx = sx == 0 ? -1.0 : 1.0;
                    double fy = sy == 0 ? -1.0 : 1.0;
                    double fz = sz == 0 ? -1.0 : 1.0;
                    corners[index++] = center.add(axisRight.scale(fx * outline.halfRight()))
                            .add(axisUp.scale(fy * outline.halfUp()))
                            .add(axisForward.scale(fz * outline.halfForward()));
                }
            }
        }
        return corners;
    }

    private static Vec3 vec3(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /** Top centre of {@code zoneCell}. */
    public static Vec3 rivetOutwardAnchorZone(BlockPos zoneCell) {
        // For cell (3, 4, 5) this is (3.5, 5.0, 5.5).
        return new Vec3(zoneCell.getX() + 0.5, zoneCell.getY() + 1.0, zoneCell.getZ() + 0.5);
    }

    /** Host point {@link #HOST_LOCK_DISTAL_BLOCKS} blocks along {@code face}'s outward normal. */
    public static Vec3 hostDistalAnchorZone(BlockPos host, Direction face, double lx, double ly, double lz) {
        // For host (0, 0, 0), face NORTH and offsets (0.5, 0.5, 0.0), this is (0.5, 0.5, -3.0).
        return faceAnchorZone(host, face, lx, ly, lz)
                .add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(HOST_LOCK_DISTAL_BLOCKS));
    }

    /** Rivet point directly above its outward anchor (paired with {@link #hostDistalAnchorZone}). */
    public static Vec3 rivetDistalAnchorZone(BlockPos zoneCell) {
        // This pairs along the rivet's zone +Y, which zoneOrientationForFace maps to the host
        // face's outward normal.
        return rivetOutwardAnchorZone(zoneCell).add(0.0, HOST_LOCK_DISTAL_BLOCKS, 0.0);
    }

    /**
     * Host point {@link #HOST_LOCK_DISTAL_BLOCKS} blocks along the placement's rotated +X axis,
     * paired with {@link #rivetLateralAnchorZone}.
     */
    public static Vec3 hostLateralAnchorZone(BlockPos host, Direction face, double lx, double ly,
                                             double lz, int yRotationDegrees) {
        Quaterniond orientation = zoneOrientationForFace(face, yRotationDegrees);
        Vector3d lateral = new Vector3d(1.0, 0.0, 0.0);
        orientation.transform(lateral);
        // The host side includes the Y rotation, while rivetLateralAnchorZone uses plain +X; zone
        // +X is what the orientation rotates.
        return faceAnchorZone(host, face, lx, ly, lz).add(new Vec3(lateral.x, lateral.y, lateral.z)
                .scale(HOST_LOCK_DISTAL_BLOCKS));
    }

    /** Rivet point {@link #HOST_LOCK_DISTAL_BLOCKS} blocks along +X from its outward anchor. */
    public static Vec3 rivetLateralAnchorZone(BlockPos zoneCell) {
        return rivetOutwardAnchorZone(zoneCell).add(HOST_LOCK_DISTAL_BLOCKS, 0.0, 0.0);
    }

    /** Zone-space attachment point of {@code placement}. */
    public static Vec3 faceAnchorZone(Resolved placement) {
        return faceAnchorZone(placement.host(), placement.face(), placement.lx(), placement.ly(), placement.lz());
    }

    /** Host cell plus block-local offsets; {@code face} does not offset this anchor. */
    public static Vec3 faceAnchorZone(BlockPos host, Direction face, double lx, double ly, double lz) {
        // The offsets already sit on the face plane because resolve keeps the face axis at the hit
        // plane.
        return new Vec3(host.getX() + lx, host.getY() + ly, host.getZ() + lz);
    }

    /** World-space face anchor: {@link #faceAnchorZone} through the host pod's pose. */
    public static Vec3 faceAnchorWorld(Level level, Resolved placement) {
        Vec3 zoneAnchor = faceAnchorZone(placement);
        Pod hostSub = Pods.at(level, placement.host());
        return hostSub == null ? zoneAnchor : hostSub.pose().toWorld(zoneAnchor);
    }

    /** World-space outward normal of the hosting block face (orientation rides the host pod). */
    public static Vec3 hostFaceOutwardWorld(Level level, Resolved placement) {
        Vec3 local = Vec3.atLowerCornerOf(placement.face().getUnitVec3i());
        Pod hostSub = Pods.at(level, placement.host());
        if (hostSub == null) return local;
        Vector3d n = new Vector3d(local.x, local.y, local.z);
        hostSub.pose().rotation().transform(n);
        return new Vec3(n.x, n.y, n.z);
    }

    /** Block state at the host cell. */
    public static BlockState hostBlockState(Level level, RivetHostKey host) {
        return level.getBlockState(host.cell());
    }

    /** Zone orientation for the face, composed with the host pod's rotation. */
    public static Quaterniond worldOrientation(Level level, Resolved placement) {
        Quaterniond local = zoneOrientationForFace(placement.face(), placement.yRotationDegrees());
        Pod hostSub = Pods.at(level, placement.host());
        // The host rotation is applied after the face orientation, so the face basis is expressed
        // in the host pod's frame.
        return hostSub == null ? local : hostSub.pose().rotation().mul(local, new Quaterniond());
    }

    /** Block-local attachment coordinates of {@code placement}. */
    public static Attachment attachment(Resolved placement) {
        return new Attachment(placement.lx(), placement.ly(), placement.lz());
    }

    /**
     * Rotates host-block-local attachment data about the block's vertical centre axis by
     * {@link BlockMove#rotation()}.
     */
    public static Attachment rotateAttachment(Direction face, Attachment attachment, BlockMove transform) {
        Rotation rotation = transform.rotation();
        // With no rotation the same instance is returned.
        if (rotation == Rotation.NONE) return attachment;
        Direction newFace = rotation.rotate(face);
        Vec3 blockLocal = attachmentBlockLocal(face, attachment.lx(), attachment.ly(), attachment.lz());
        // The rotation is about the block centre (0.5, 0.5, 0.5). Y is unchanged, and CLOCKWISE_90
        // maps a centred (x, z) to (-z, x).
        Vec3 centered = blockLocal.subtract(0.5, 0.5, 0.5);
        Vec3 rotated = centered.yRot(yRotRadians(rotation)).add(0.5, 0.5, 0.5);
        return attachmentOnFace(newFace, rotated);
    }

    private static float yRotRadians(Rotation rotation) {
        return switch (rotation) {
            case NONE -> 0.0F;
            case CLOCKWISE_90 -> (float) (-Math.PI / 2.0);
            case CLOCKWISE_180 -> (float) -Math.PI;
            case COUNTERCLOCKWISE_90 -> (float) (Math.PI / 2.0);
        };
    }

    private static Vec3 attachmentBlockLocal(Direction face, double lx, double ly, double lz) {
        return new Vec3(lx, ly, lz);
    }

    /** Clamps each coordinate of {@code blockLocal} into the unit cell. */
    private static Attachment attachmentOnFace(Direction face, Vec3 blockLocal) {
        // Rotation about the block centre keeps points inside [0, 1], so a face coordinate of 1.0
        // stays 1.0; the clamp only bounds rounding.
        double lx = Mth.clamp(blockLocal.x, 0.0, 1.0);
        double ly = Mth.clamp(blockLocal.y, 0.0, 1.0);
        double lz = Mth.clamp(blockLocal.z, 0.0, 1.0);
        return new Attachment(lx, ly, lz);
    }

    private static double snapHalfBlock(double local) {
        // Rounds to the nearest half block: 0.24 becomes 0.0, 0.25 becomes 0.5, and 0.8 becomes
        // 1.0.
        return Mth.clamp(Math.round(local / SNAP_GRID_BLOCKS) * SNAP_GRID_BLOCKS, 0.0, 1.0);
    }

    /** Orientation with zone +Y along {@code face}'s outward normal (no Y rotation). */
    public static Quaterniond zoneOrientationForFace(Direction face) {
        return zoneOrientationForFace(face, 0);
    }

    /** Orientation with zone +Y along the face normal, then rotated {@code yRotationDegrees} around +Y. */
    public static Quaterniond zoneOrientationForFace(Direction face, int yRotationDegrees) {
        Vector3d outward = new Vector3d(face.getStepX(), face.getStepY(), face.getStepZ());
        Vector3d xAxis = new Vector3d();
        Vector3d zAxis = new Vector3d();
        Vector3d worldUp = new Vector3d(0, 1, 0);
        Vector3d worldSouth = new Vector3d(0, 0, 1);

        // For vertical normals, outward × up is zero, so world south gives the in-plane X axis. UP
        // and DOWN both end with X along -X; the negation on DOWN keeps them matching.
        if (face.getAxis() == Direction.Axis.Y) {
            worldSouth.cross(outward, xAxis).normalize();
            if (face == Direction.DOWN) xAxis.negate();
        } else {
            // On side faces this gives X = outward × up, and Z = X × outward turns out to be world
            // up. For NORTH, X is +X and Z is +Y.
            outward.cross(worldUp, xAxis).normalize();
        }
        // Z = X × outward keeps the basis right-handed, so setFromNormalized gets a proper
        // rotation.
        xAxis.cross(outward, zAxis).normalize();

        Matrix3d basis = new Matrix3d();
        basis.setColumn(0, xAxis);
        basis.setColumn(1, outward);
        basis.setColumn(2, zAxis);
        Quaterniond orientation = new Quaterniond().setFromNormalized(basis);

        if (yRotationDegrees != 0) {
            // Post-multiplying twists about the local +Y, which is the face normal, not about
            // world Y.
            orientation.mul(new Quaterniond().rotateY(Math.toRadians(yRotationDegrees)));
        }
        return orientation;
    }

    public record Attachment(double lx, double ly, double lz) {}

    /** Oriented preview box of one placed rivet: centre, unit axes and half extents along them. */
    public record PreviewOutline(Vec3 center, Vec3 axisRight, Vec3 axisUp, Vec3 axisForward,
                                 double halfRight, double halfUp, double halfForward) {}

    public record Resolved(BlockPos host, Direction face, double lx, double ly, double lz,
                           int yRotationDegrees) {
        /** Build a resolved placement with a Y rotation of 0. */
        public Resolved(BlockPos host, Direction face, double lx, double ly, double lz) {
            this(host, face, lx, ly, lz, 0);
        }

        /** Returns a copy with Y-rotation updated (wrapped into 0–359); other fields are kept. */
        public Resolved withYRotation(int degrees) {
            return new Resolved(host, face, lx, ly, lz, wrapYRotationDegrees(degrees));
        }
    }
}
