package dev.samp.sampcoasters.track.cart;

import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Collision filtering for riders seated on a coaster cart: collisions against other carts linked
 * into the same train as the rider's cart are skipped.
 */
public final class CoasterCartSeatedEntityCollision {
    private CoasterCartSeatedEntityCollision() {}

    /**
     * @param entity passenger whose collision is being tested
     * @param candidate pod owning the would-be colliding block
     */
    public static boolean shouldSkipEntityCartCollision(Entity entity, Pod candidate) {
        // Entities not riding anything never skip collisions.
        if (entity.getVehicle() == null || candidate == null) return false;

        Pod hostCart = hostCartFromVehicleChain(entity);
        if (hostCart == null) return false;
        // Collisions with the rider's own cart are never skipped.
        if (candidate == hostCart) return false;

        if (!CoasterCartResolve.isCartPod(candidate)) return false;

        // Skip only carts train-linked to the rider's own cart.
        return CoasterCartTrainLinkConstraint.getTrainLinkedCartIds(hostCart).contains(candidate.id());
    }

    /**
     * Cart carrying the passenger: the first cart found walking up the vehicle chain, else the
     * cart resolved for the entity itself.
     */
    @Nullable
    public static Pod hostCartFromVehicleChain(Entity entity) {
        // Walk from the nearest vehicle outward. The first vehicle that resolves to a cart wins,
        // and the entity itself is tried last.
        for (Entity mount = entity.getVehicle(); mount != null; mount = mount.getVehicle()) {
            Pod sub = resolveCartPodForEntity(mount);
            if (sub != null) return sub;
        }

        return resolveCartPodForEntity(entity);
    }

    @Nullable
    private static Pod resolveCartPodForEntity(Entity entity) {
        // Resolution order: the pod the entity is in, then the pod carrying it, then nearby
        // overlapping carts.
        Pod pod = Pods.at(entity);
        if (pod != null && CoasterCartResolve.isCartPod(pod)) return pod;
        pod = Pods.carrying(entity);
        if (pod != null && CoasterCartResolve.isCartPod(pod)) return pod;

        // Inflate by 0.5 so carts whose posed blocks sit just beside the entity are still queried.
        // Only carts whose zone-local bounds contain the entity's position are kept.
        AABB mountBox = entity.getBoundingBox().inflate(0.5);
        List<Pod> overlaps = new ArrayList<>();
        for (Pod cart : Pods.overlapping(entity.level(), mountBox)) {
            if (!CoasterCartResolve.isCartPod(cart)) continue;
            if (entityInZoneLocalBounds(cart, entity)) {
                overlaps.add(cart);
            }
        }
        if (overlaps.isEmpty()) return null;
        if (overlaps.size() == 1) return overlaps.get(0);
        return disambiguateOverlappingCarts(overlaps, entity);
    }

    private static boolean entityInZoneLocalBounds(Pod cart, Entity entity) {
        Vector3d world = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        Vector3d local = cart.pose().toZone(world, new Vector3d());
        BoundingBox bounds = cart.zone().usedBlocks();
        return bounds != null
                && local.x >= bounds.minX() && local.x < bounds.maxX() + 1
                && local.y >= bounds.minY() && local.y < bounds.maxY() + 1
                && local.z >= bounds.minZ() && local.z < bounds.maxZ() + 1;
    }

    /** Picks the cart whose zone bounds lie closest to the entity in zone-local space. */
    @Nullable
    private static Pod disambiguateOverlappingCarts(List<Pod> candidates, Entity entity) {
        Pod best = null;
        double bestDist = Double.MAX_VALUE;
        Vector3d worldPos = new Vector3d(entity.position().x, entity.position().y, entity.position().z);
        for (Pod cart : candidates) {
            Vector3d local = cart.pose().toZone(worldPos, new Vector3d());
            BoundingBox bounds = cart.zone().usedBlocks();
            if (bounds == null) continue;
            // Clamping gives the nearest point of the bounds, so the distance is 0 inside them.
            // With local x=5 and bounds 0..3, x adds 4 to the squared distance. Ties keep the
            // earlier candidate. Carts with null bounds are skipped, so the result is null if all
            // are.
            double cx = Math.max(bounds.minX(), Math.min(local.x, bounds.maxX()));
            double cy = Math.max(bounds.minY(), Math.min(local.y, bounds.maxY()));
            double cz = Math.max(bounds.minZ(), Math.min(local.z, bounds.maxZ()));
            double dist = local.distanceSquared(cx, cy, cz);
            if (dist < bestDist) {
                bestDist = dist;
                best = cart;
            }
        }
        return best;
    }

}
