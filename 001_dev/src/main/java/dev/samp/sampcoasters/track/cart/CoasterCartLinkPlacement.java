/*
 * Works out where a cart placed as a chain-link partner goes, and how far apart linked carts are.
 * adjustForLinkSelection reads the partner UUID from the held stack and resolves the partner cart.
 * It then takes the partner's front-bearing center, interpolated on the client when a partial tick
 * is given. If both carts sit on the same or neighboring graph edges, the new cart is moved along
 * the partner-to-raw direction to a half-block distance between 1.5 and 6; otherwise the raw pose
 * is kept. The wrappers, distance checks and resolveChainLinkDistance all build on these helpers,
 * and spawnPlacedCart turns the final pose into a cart.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.CoasterBezierHandleEdit;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphLookup;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Snap coaster cart chain links to {@link #PLACEMENT_DISTANCE_SNAP_BLOCKS}-block distance steps along the shared rail spline.
 */
public final class CoasterCartLinkPlacement {

    /** Snap linked cart-to-cart distance to 0.5-block steps. */
    public static final double PLACEMENT_DISTANCE_SNAP_BLOCKS = 0.5D;

    /** Minimum allowed center-to-center distance between linked carts. */
    public static final double PLACEMENT_DISTANCE_MIN_BLOCKS = 1.5D;

    /** Maximum allowed center-to-center distance between linked carts. */
    public static final double PLACEMENT_DISTANCE_MAX_BLOCKS = 6.0D;

    /** Reject link placement beyond this distance before snapping. */
    public static final double PLACEMENT_DISTANCE_REJECT_BLOCKS = 7.0D;

    /**
     * Static helpers only; never instantiated.
     */
    private CoasterCartLinkPlacement() {
    }

    /** Front-bearing center world position for a bearing zone origin and orientation. */
    public static Vec3 bearingCenterWorld(final Vec3 zoneOriginWorld, final Quaterniond orientation) {
        // The front bearing is taken as the middle of the zone's local unit block, so the offset
        // (0.5, 0.5, 0.5) is rotated into world space and added to the origin.
        Vector3d centerInZone = new Vector3d(0.5D, 0.5D, 0.5D);
        orientation.transform(centerInZone);
        return zoneOriginWorld.add(centerInZone.x, centerInZone.y, centerInZone.z);
    }

    /** Zone origin whose front-bearing center lands at {@code bearingWorld} for {@code orientation}. */
    public static Vec3 zoneOriginForBearingCenter(final Vec3 bearingWorld, final Quaterniond orientation) {
        // Inverse of bearingCenterWorld for the same orientation: the same rotated offset is
        // subtracted, so passing the result back through bearingCenterWorld returns bearingWorld.
        Vector3d centerInZone = new Vector3d(0.5D, 0.5D, 0.5D);
        orientation.transform(centerInZone);
        return bearingWorld.subtract(centerInZone.x, centerInZone.y, centerInZone.z);
    }

    /** Front-bearing center for a cart at its bearing placement (representative bearing zone center). */
    @Nullable
    public static Vec3 bearingCenterWorld(final Pod cart, final PoseCopy pose) {
        // A cart with no representative bearing zone has no bearing center, so callers get null
        // and treat the partner as unresolved.
        BlockPos rep = CoasterCartTrackSnap.representativeBearingZonePos(cart);
        if (rep == null) {
            return null;
        }
        // The block center is given in the cart's local frame and mapped to world space through
        // the supplied pose, which may be an interpolated render pose.
        return pose.toWorld(Vec3.atCenterOf(rep));
    }

    /**
     * Snap a raw placement so its front bearing is at a 0.5-block multiple from the partner, clamped to the
     * allowed link range.
     */
    public static AdjustedPlacement snapPlacementToLinkPartner(final Level level,
                                                               final CoasterCartMidTrackPlacement.PlacementPose raw,
                                                               final Vec3 partnerBearingCenter,
                                                               @Nullable final Double partialTickForRender) {
        // Example: a raw bearing center 2.3 blocks from the partner gives 2.3 / 0.5 = 4.6, which
        // rounds to 5, so 2.5 blocks. A raw distance of 9 rounds to 9.0 and is clamped to 6.
        // tooFar is judged on the unsnapped distance, so the 9-block case is still flagged (9 >
        // 7).
        Vec3 rawCenter = bearingCenterWorld(raw.zoneOriginWorld(), raw.orientation());
        Vec3 delta = rawCenter.subtract(partnerBearingCenter);
        double dist = delta.length();

        Vec3 dir;
        var orientation = raw.orientation();
        // The snapped cart is placed along the line from the partner toward the raw center. When
        // both points coincide there is no line, so the track forward at the preview hit is used
        // instead. If that is degenerate too, the orientation's local +Z is used.
        if (dist >= 1.0e-6D) {
            dir = delta.scale(1.0D / dist);
        } else {
            var basis = CoasterPathTrackFrame.trackBasisAtHit(level, raw.graphHit(), partialTickForRender);
            dir = basis.forward().lengthSqr() >= 1.0e-12D
                ? basis.forward().normalize()
                : zoneForwardWorld(orientation);
        }

        // A coincident raw center would round to 0. It goes straight to the 1.5-block minimum
        // instead, which the clamp below would also enforce.
        double snapped = dist < 1.0e-6D
            ? PLACEMENT_DISTANCE_MIN_BLOCKS
            : Math.round(dist / PLACEMENT_DISTANCE_SNAP_BLOCKS) * PLACEMENT_DISTANCE_SNAP_BLOCKS;
        snapped = Mth.clamp(snapped, PLACEMENT_DISTANCE_MIN_BLOCKS, PLACEMENT_DISTANCE_MAX_BLOCKS);
        Vec3 snappedCenter = partnerBearingCenter.add(dir.scale(snapped));
        // Only the position moves: the raw orientation and graph hit are carried over unchanged
        // into the snapped pose.
        Vec3 zoneOrigin = zoneOriginForBearingCenter(snappedCenter, orientation);
        return new AdjustedPlacement(
            new CoasterCartMidTrackPlacement.PlacementPose(raw.graphHit(), zoneOrigin, orientation),
            snapped,
            dist > PLACEMENT_DISTANCE_REJECT_BLOCKS
        );
    }

    /** Whether chain-link placement should reject this preview (too far from partner). */
    public static boolean rejectsLinkPlacement(final Level level,
                                               final ItemStack stack,
                                               final CoasterCartMidTrackPlacement.PlacementPose raw,
                                               @Nullable final Double partialTickForRender,
                                               final boolean suppressLinkSnap) {
        // A null adjustment means no stack target or no resolvable partner, and that case is never
        // rejected here.
        AdjustedPlacement adjusted = adjustForLinkSelection(level, stack, raw, partialTickForRender, suppressLinkSnap);
        return adjusted != null && adjusted.tooFar();
    }

    /** Default link rejection (snap enabled). */
    public static boolean rejectsLinkPlacement(final Level level,
                                               final ItemStack stack,
                                               final CoasterCartMidTrackPlacement.PlacementPose raw,
                                               @Nullable final Double partialTickForRender) {
        return rejectsLinkPlacement(level, stack, raw, partialTickForRender, false);
    }

    /** Whether {@code stack} is placing a chain link cart. */
    public static boolean isLinkCouplingPlacement(final ItemStack stack) {
        // Only checks that a link UUID can be read from the stack; it does not check that the
        // partner cart still exists.
        return CoasterCartLinkSelection.hasLinkTarget(stack);
    }

    /**
     * Preview/spawn pose for the placement item, applying link snap when a partner is selected on the stack.
     */
    public static CoasterCartMidTrackPlacement.PlacementPose applyLinkSnapIfSelected(final Level level,
                                                                                     final ItemStack stack,
                                                                                     final CoasterCartMidTrackPlacement.PlacementPose pose,
                                                                                     @Nullable final Double partialTickForRender,
                                                                                     final boolean suppressLinkSnap) {
        AdjustedPlacement adjusted = adjustForLinkSelection(level, stack, pose, partialTickForRender, suppressLinkSnap);
        // Without a resolvable partner the input pose is returned untouched.
        return adjusted != null ? adjusted.pose() : pose;
    }

    /** Default link snap (snap enabled). */
    public static CoasterCartMidTrackPlacement.PlacementPose applyLinkSnapIfSelected(final Level level,
                                                                                     final ItemStack stack,
                                                                                     final CoasterCartMidTrackPlacement.PlacementPose pose,
                                                                                     @Nullable final Double partialTickForRender) {
        return applyLinkSnapIfSelected(level, stack, pose, partialTickForRender, false);
    }

    /** Snap adjustment + partner resolution for a linked cart item stack. */
    @Nullable
    public static AdjustedPlacement adjustForLinkSelection(final Level level,
                                                           final ItemStack stack,
                                                           final CoasterCartMidTrackPlacement.PlacementPose raw,
                                                           @Nullable final Double partialTickForRender,
                                                           final boolean suppressLinkSnap) {
        // Each null return below stands for a different miss: no UUID on the stack, a partner that
        // is missing or removed, or a partner without a bearing zone.
        if (!CoasterCartLinkSelection.hasLinkTarget(stack)) {
            return null;
        }
        UUID targetId = CoasterCartLinkSelection.readLinkTarget(stack);
        Pod partner = CoasterCartResolve.findCartById(level, targetId);
        if (partner == null || partner.isRemoved()) {
            return null;
        }
        Vec3 partnerCenter = partnerBearingCenterWorld(partner, partialTickForRender);
        if (partnerCenter == null) {
            return null;
        }
        // Suppression skips only the snap. The result still carries the raw distance and the
        // 7-block tooFar check, so rejection keeps working.
        if (!suppressLinkSnap && shouldSnapPlacementToLinkPartner(level, partner, raw, partialTickForRender)) {
            return snapPlacementToLinkPartner(level, raw, partnerCenter, partialTickForRender);
        }
        return placementAtLinkPartnerWithoutSnap(raw, partnerCenter);
    }

    /** Default link adjustment (snap enabled). */
    @Nullable
    public static AdjustedPlacement adjustForLinkSelection(final Level level,
                                                          final ItemStack stack,
                                                          final CoasterCartMidTrackPlacement.PlacementPose raw,
                                                          @Nullable final Double partialTickForRender) {
        return adjustForLinkSelection(level, stack, raw, partialTickForRender, false);
    }

    /**
     * {@code true} when link snap and {@value #PLACEMENT_DISTANCE_SNAP_BLOCKS}-block distance steps apply —
     * both the partner bearing and the new cart are engaged on the same spline neighborhood.
     */
    public static boolean shouldSnapPlacementToLinkPartner(final Level level,
                                                           final Pod partner,
                                                           final CoasterCartMidTrackPlacement.PlacementPose preview,
                                                           @Nullable final Double partialTickForRender) {
        // Snapping needs three things: an engaged partner, a graph hit on the preview, and edges
        // that are the same or direct neighbors. engagedTrackHit checks the partner's engagement
        // again before resolving its hit.
        if (!isCartTrackEngaged(level, partner)) {
            return false;
        }
        var partnerHit = engagedTrackHit(level, partner, partialTickForRender);
        var previewHit = preview.graphHit();
        if (partnerHit == null || previewHit == null) {
            return false;
        }
        var graph = CoasterPathGraphLookup.get(level);
        int partnerIdx = graph.indexOfEdge(partnerHit.edge());
        int previewIdx = graph.indexOfEdge(previewHit.edge());
        return graph.edgesAreSameOrDirectNeighbors(partnerIdx, previewIdx);
    }

    /**
     * Keeps the raw pose and reports the straight-line bearing-center distance, applying the same
     * reject threshold as the snapping path.
     */
    private static AdjustedPlacement placementAtLinkPartnerWithoutSnap(
        final CoasterCartMidTrackPlacement.PlacementPose raw,
        final Vec3 partnerBearingCenter
    ) {
        Vec3 rawCenter = bearingCenterWorld(raw.zoneOriginWorld(), raw.orientation());
        double dist = rawCenter.distanceTo(partnerBearingCenter);
        return new AdjustedPlacement(raw, dist, dist > PLACEMENT_DISTANCE_REJECT_BLOCKS);
    }

    /**
     * Returns null when the partner has no representative bearing zone.
     */
    @Nullable
    public static Vec3 partnerBearingCenterWorld(final Pod partner, @Nullable final Double partialTickForRender) {
        // A fresh PoseCopy is filled so the partner's own pose is not written to. Client carts
        // with a partial tick use the interpolated pose, so the preview follows the rendered cart.
        // Every other case copies the current pose.
        PoseCopy pose = new PoseCopy();
        if (partialTickForRender != null && partner instanceof ClientPod client) {
            client.poseBetween(partialTickForRender.floatValue(), pose);
        } else {
            pose.set(partner.pose());
        }
        return bearingCenterWorld(partner, pose);
    }

    /**
     * Spawn a cart at the placement pose. Link placements stay disengaged; non-link
     * placements engage immediately.
     */
    @Nullable
    public static ServerPod spawnPlacedCart(final ServerLevel level,
                                            final CoasterCartMidTrackPlacement.PlacementPose pose,
                                            final boolean linkCoupling) {
        // Link placements pass no graph hit and a false engage flag, so the spawner is not handed
        // track data for them. Non-link carts get both.
        var spawned = CoasterCartSpawner.spawnMinimalContraption(
            level,
            pose.zoneOriginWorld(),
            pose.orientation(),
            linkCoupling ? null : pose.graphHit(),
            !linkCoupling
        );
        // Marked disengaged only after a successful spawn; a null result is returned as is.
        if (spawned != null && linkCoupling) {
            CoasterCartTrackSnap.markSpawnedDisengaged(spawned);
        }
        return spawned;
    }

    /**
     * The distance is narrowed to float and formatted by the lift readout formatter, then shown in
     * white.
     */
    public static MutableComponent linkDistanceActionBarComponent(final double centerDistanceBlocks) {
        return Component.translatable(
                "sampcoasters.cart.link_distance_blocks",
                CoasterBezierHandleEdit.formatLiftMetersReadout((float) centerDistanceBlocks)
            )
            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFFFFF)));
    }

    /** Action-bar message when link placement is beyond {@value #PLACEMENT_DISTANCE_REJECT_BLOCKS} blocks. */
    public static Component linkTooFarActionBarComponent() {
        return CoasterTrackPlacement.placementErrorMessage("sampcoasters.cart.link_too_far");
    }

    /** Action-bar message when link placement is below {@value #PLACEMENT_DISTANCE_MIN_BLOCKS} blocks. */
    public static Component linkTooCloseActionBarComponent() {
        return CoasterTrackPlacement.placementErrorMessage("sampcoasters.cart.link_too_close");
    }

    /** Rejection message for a center distance outside the allowed link range. */
    public static Component linkDistanceRejectActionBarComponent(final double centerDistanceBlocks) {
        // Anything that is not too close gets the too-far message. NaN falls here too, because
        // isLinkDistanceTooClose is false for NaN.
        return isLinkDistanceTooClose(centerDistanceBlocks)
            ? linkTooCloseActionBarComponent()
            : linkTooFarActionBarComponent();
    }

    public static boolean isValidLinkDistance(final double centerDistanceBlocks) {
        // The 1e-6 tolerance lets values a hair under 1.5 count as the minimum. The upper bound is
        // the 6-block maximum, not the 7-block reject threshold. For example, 6.5 fails this check
        // but is not matched by rejectsLinkDistance.
        return centerDistanceBlocks + 1.0e-6D >= PLACEMENT_DISTANCE_MIN_BLOCKS
            && centerDistanceBlocks <= PLACEMENT_DISTANCE_MAX_BLOCKS;
    }

    public static boolean isLinkDistanceTooClose(final double centerDistanceBlocks) {
        // NaN is excluded here so that unavailable distances fall to the too-far branch instead.
        return !Double.isNaN(centerDistanceBlocks)
            && centerDistanceBlocks + 1.0e-6D < PLACEMENT_DISTANCE_MIN_BLOCKS;
    }

    public static boolean isLinkDistanceTooFar(final double centerDistanceBlocks) {
        // NaN counts as too far, so a pair whose bearing centers cannot be found is rejected.
        return Double.isNaN(centerDistanceBlocks) || centerDistanceBlocks > PLACEMENT_DISTANCE_REJECT_BLOCKS;
    }

    public static boolean rejectsLinkDistance(final double centerDistanceBlocks) {
        return isLinkDistanceTooClose(centerDistanceBlocks) || isLinkDistanceTooFar(centerDistanceBlocks);
    }

    /** Front-bearing center world distance between two carts, or {@link Double#NaN} when unavailable. */
    public static double bearingCenterDistance(final Pod cartA, final Pod cartB, @Nullable final Double partialTickForRender) {
        // Both centers come from the same pose source, either interpolated or current, so the
        // distance is consistent for rendering.
        Vec3 a = partnerBearingCenterWorld(cartA, partialTickForRender);
        Vec3 b = partnerBearingCenterWorld(cartB, partialTickForRender);
        if (a == null || b == null) {
            return Double.NaN;
        }
        return a.distanceTo(b);
    }

    /**
     * Chain link distance for a pair. Snaps to {@value #PLACEMENT_DISTANCE_SNAP_BLOCKS}-block steps when linked
     * carts share the same track spline; otherwise returns the raw bearing-center distance.
     */
    public static double resolveChainLinkDistance(final Level level,
                                                  final Pod cartA,
                                                  final Pod cartB,
                                                  @Nullable final Double partialTickForRender,
                                                  final boolean suppressLinkSnap) {
        // Example: a raw 4.74 gives 9.48, which rounds to 9, so 4.5 blocks. A raw 0.9 gives 1.8,
        // which rounds to 2, so 1.0, then the clamp lifts it to 1.5. The raw value is returned
        // unchanged when snapping is suppressed, the distance is NaN, or the carts are not on the
        // same or neighboring edges.
        double raw = bearingCenterDistance(cartA, cartB, partialTickForRender);
        if (suppressLinkSnap || Double.isNaN(raw)) {
            return raw;
        }
        if (!shareEngagedTrackSpline(level, cartA, cartB, partialTickForRender)) {
            return raw;
        }
        return snapLinkDistanceToHalfBlocks(raw);
    }

    /** Default chain link distance (snap enabled). */
    public static double resolveChainLinkDistance(final Level level,
                                                  final Pod cartA,
                                                  final Pod cartB,
                                                  @Nullable final Double partialTickForRender) {
        return resolveChainLinkDistance(level, cartA, cartB, partialTickForRender, false);
    }

    public static double snapLinkDistanceToHalfBlocks(final double centerDistanceBlocks) {
        // Math.round rounds halves up: 1.25 gives 2.5, which rounds to 3, so 1.5. A value of 6.8
        // gives 14, so 7.0, which the clamp brings down to 6.
        double snapped = Math.round(centerDistanceBlocks / PLACEMENT_DISTANCE_SNAP_BLOCKS)
            * PLACEMENT_DISTANCE_SNAP_BLOCKS;
        return Mth.clamp(snapped, PLACEMENT_DISTANCE_MIN_BLOCKS, PLACEMENT_DISTANCE_MAX_BLOCKS);
    }

    public static boolean shareEngagedTrackSpline(final Level level,
                                                  final Pod cartA,
                                                  final Pod cartB,
                                                  @Nullable final Double partialTickForRender) {
        // Both carts must be engaged and have a filtered graph hit; either miss means no shared
        // spline.
        var hitA = engagedTrackHit(level, cartA, partialTickForRender);
        var hitB = engagedTrackHit(level, cartB, partialTickForRender);
        if (hitA == null || hitB == null) {
            return false;
        }
        var graph = CoasterPathGraphLookup.get(level);
        int idxA = graph.indexOfEdge(hitA.edge());
        int idxB = graph.indexOfEdge(hitB.edge());
        return graph.edgesAreSameOrDirectNeighbors(idxA, idxB);
    }

    @Nullable
    private static CoasterPathTrackFrame.GraphHit engagedTrackHit(final Level level,
                                                                  final Pod cart,
                                                                  @Nullable final Double partialTickForRender) {
        // Returns null for a disengaged cart, an empty graph or a missing bearing center, before
        // any nearest-hit search runs.
        if (!isCartTrackEngaged(level, cart)) {
            return null;
        }
        var graph = CoasterPathGraphLookup.get(level);
        if (graph.edges().isEmpty()) {
            return null;
        }
        Vec3 bearing = partnerBearingCenterWorld(cart, partialTickForRender);
        if (bearing == null) {
            return null;
        }
        // Server carts use the per-cart hit cache; anything else searches the graph directly,
        // honoring the partial tick. Both paths pass the same 6.25 argument. Both results go
        // through the bearing eligibility filter.
        if (level instanceof ServerLevel serverLevel && cart instanceof ServerPod serverCart) {
            var hit = CoasterCartTrackHitCache.nearestGraphHit(
                serverLevel,
                graph,
                serverCart,
                bearing,
                6.25D
            );
            return CoasterCartRailSnapEligibility.filterHitForBearing(cart, level, hit);
        }
        var hit = CoasterPathTrackFrame.nearestGraphHit(level, graph, bearing, 6.25D, partialTickForRender);
        return CoasterCartRailSnapEligibility.filterHitForBearing(cart, level, hit);
    }

    private static boolean isCartTrackEngaged(final Level level, final Pod cart) {
        // On the server, engagement comes from the cart's snap state. Elsewhere it is read from
        // the SNAP_ENGAGED property of the cart block at the representative bearing zone.
        if (level instanceof ServerLevel && cart instanceof ServerPod serverCart) {
            return !CoasterCartTrackSnap.isBearingDisengaged(serverCart);
        }
        BlockPos zone = CoasterCartTrackSnap.representativeBearingZonePos(cart);
        if (zone == null) {
            return false;
        }
        BlockState state = level.getBlockState(zone);
        var block = SampCoastersBlocks.COASTER_CART_BLOCK.get();
        // The block type is checked first so the property is only read from a coaster cart block
        // state.
        return state.is(block) && state.getValue(CoasterCartBlock.SNAP_ENGAGED);
    }

    private static Vec3 zoneForwardWorld(final Quaterniond orientation) {
        // Local +Z is rotated into world space. If a degenerate orientation yields a near-zero
        // vector, world +Z is used instead of normalizing it.
        Vector3d forward = new Vector3d(0.0D, 0.0D, 1.0D);
        orientation.transform(forward);
        if (forward.lengthSquared() < 1.0e-12D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward.normalize();
        return new Vec3(forward.x, forward.y, forward.z);
    }

    /**
     * pose holds the snapped pose, or the raw pose when snapping is not applied.
     * centerDistanceBlocks is the snapped and clamped distance, or the raw one without snap.
     * tooFar always compares the unsnapped distance with the 7-block threshold.
     */
    public record AdjustedPlacement(CoasterCartMidTrackPlacement.PlacementPose pose,
                                    double centerDistanceBlocks,
                                    boolean tooFar) {
    }
}
