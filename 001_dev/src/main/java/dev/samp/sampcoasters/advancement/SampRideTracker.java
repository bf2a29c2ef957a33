package dev.samp.sampcoasters.advancement;

import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Watches riders aboard coaster carts at the end of every server tick and feeds each ride into a
 * {@link RideMeter}. Also delivers queued position-based and full-throttle credits.
 *
 * <p>Observer-only: it reads cart state and awards advancement events, nothing else.
 */
public final class SampRideTracker {
    /** An anchor the cart pushed this long ago is dropped from the table. */
    private static final long FRESH_WINDOW = 400;
    /** A sensor tripped again inside this many ticks is the same trip. */
    private static final long RISE_WINDOW = 20;
    /** Radius around a tripped sensor that receives the credit. */
    private static final double SPOT_RADIUS = 24d;

    /** Per cart, the last game time each anchor mode pushed it. */
    private static final Map<UUID, long[]> POWERED = new ConcurrentHashMap<>();

    /** One-shot credits from events with a position and no rider to give them to. */
    private static final Queue<Spot> SPOTS = new ConcurrentLinkedQueue<>();
    /** full_throttle drivers, awarded on the next server tick. */
    private static final Queue<UUID> FULL_THROTTLE = new ConcurrentLinkedQueue<>();

    /**
     * Only read and written inside tick, unlike the hook-fed maps and queues above.
     */
    private static final Map<UUID, Ride> RIDES = new HashMap<>();


    /**
     * The dimension is carried so the spot resolves against the right level.
     */
    private record Spot(ResourceKey<Level> dimension, Vec3 pos, double radius, String event) {}

    /** The cart pinned while riding; a differing cart id means the old ride ended. */
    private record Ride(UUID cartId, RideMeter meter) {}

    private SampRideTracker() {}

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(SampRideTracker::tick);
    }

    // ------------------------------------------------------------------------------------
    // hooks: thin, called from the points that already know the thing happened
    // ------------------------------------------------------------------------------------

    /** An anchor of {@code mode} pushed this cart. */
    public static void notePowered(ServerPod cart, @Nullable AnchorMode mode) {
        // NONE is never recorded, so it cannot count as a push.
        if (mode == null || mode == AnchorMode.NONE) return;
        long now = cart.getLevel().getGameTime();
        // New tables start at NEVER, so a cart's first push is always an entry.
        long[] seen = POWERED.computeIfAbsent(cart.id(), id -> RideMeter.neverSeen());
        long before = seen[mode.ordinal()];
        seen[mode.ordinal()] = now;

        // A sensor tripped again after a pause is a new trip.
        if (mode == AnchorMode.SENSOR && now - before > RISE_WINDOW) {
            // The first SENSOR push always fires, since before is NEVER.
            spot(cart, SPOT_RADIUS, "sensor_tripped");
        }
    }

    /** A trackspot link dispatched this cart; players nearby get the credit. */
    public static void noteLinkDispatch(ServerPod cart) {
        spot(cart, 32d, "link_dispatch");
    }

    public static void noteFullThrottle(UUID driver) {
        FULL_THROTTLE.add(driver);
    }

    private static void spot(ServerPod cart, double radius, String event) {
        Vector3dc p = cart.pose().position();
        SPOTS.add(new Spot(cart.getLevel().dimension(), new Vec3(p.x(), p.y(), p.z()), radius, event));
    }

    // ------------------------------------------------------------------------------------
    // the observer tick
    // ------------------------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        Spot s;
        // Queues drain before riders are measured. A spot whose level is gone is dropped, not
        // kept.
        while ((s = SPOTS.poll()) != null) {
            ServerLevel level = server.getLevel(s.dimension());
            if (level != null) SampAdvancements.awardNear(level, s.pos(), s.radius(), s.event());
        }
        UUID id;
        while ((id = FULL_THROTTLE.poll()) != null) {
            // An offline driver gives a null player, which award ignores.
            SampAdvancements.award(server.getPlayerList().getPlayer(id), "full_throttle");
        }

        Set<UUID> riding = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPod cart = ridingCart(player);
            if (cart == null) continue;
            riding.add(player.getUUID());

            Ride ride = RIDES.get(player.getUUID());
            // Moving to another cart, even in the same train, starts a new meter and a new
            // ride_started.
            if (ride == null || !ride.cartId().equals(cart.id())) {
                ride = new Ride(cart.id(), new RideMeter());
                RIDES.put(player.getUUID(), ride);
                SampAdvancements.award(player, "ride_started");
            }
            measure(player, cart, ride);
        }
        // A departed ride is simply its absence here.
        RIDES.keySet().retainAll(riding);

        // Every 200 ticks, the overworld clock serves as the time for carts in every dimension.
        if (server.getTickCount() % 200 == 0) {
            long now = server.overworld().getGameTime();
            // A cart whose newest push is over 400 ticks old is dropped; a later push rebuilds it
            // with all modes NEVER.
            POWERED.values().removeIf(seen -> Arrays.stream(seen).max()
                .orElse(RideMeter.NEVER) < now - FRESH_WINDOW);
        }
    }

    private static void measure(ServerPlayer player, ServerPod cart, Ride ride) {
        ServerLevel level = player.level();
        PodPose pose = cart.pose();
        // The cart's local up in world space.
        Vector3d up = pose.rotation().transform(new Vector3d(0, 1, 0));
        // Night in the overworld.
        boolean dark = level.dimension().equals(Level.OVERWORLD) && level.getSkyDarken() >= 4;

        // With no POWERED entry this passes null and the meter skips the anchor logic.
        boolean qualified = ride.meter().tick(level.getGameTime(), cart.measuredVelocity(),
            pose.position().y(), up, PodWorld.fallPull(), POWERED.get(ride.cartId()), dark,
            (event, key, value) -> SampAdvancements.award(player, event, key, value));
        // The meter returns true once per ride, so each ride counts at most one credit.
        if (qualified) countCredit(player, cart);
    }

    /** The train is named by its lowest member's id. */
    private static void countCredit(ServerPlayer player, ServerPod cart) {
        // The lowest UUID names the train the same whichever cart the rider sits in; coupling
        // changes can change it.
        UUID first = cart.id();
        for (ServerPod member : SampAdvancements.trainOf(cart)) {
            if (member.id().compareTo(first) < 0) first = member.id();
        }
        String train = first.toString();
        List<String> ridden = player.getAttached(SampAdvancements.RIDDEN_TRAINS);
        // No attachment yet means no trains ridden.
        if (ridden == null) ridden = List.of();
        if (!ridden.contains(train)) {
            List<String> next = new ArrayList<>(ridden);
            next.add(train);
            // Always stores a new immutable list; the attached one is never changed in place.
            player.setAttached(SampAdvancements.RIDDEN_TRAINS, List.copyOf(next));
            ridden = next;
        }
        // Awarded even for a repeat train; the value is the number of distinct trains.
        SampAdvancements.award(player, "coaster_credits", ridden.size());
    }

    /** The cart this player rides, or null on foot or aboard something that is no coaster cart. */
    @Nullable
    static ServerPod ridingCart(ServerPlayer player) {
        Entity vehicle = player.getVehicle();
        if (vehicle == null) return null;
        Pod sub = Pods.at(vehicle);
        // Removed pods and pods that are not coaster carts count as not riding.
        return sub instanceof ServerPod cart && !cart.isRemoved()
            && CoasterCartResolve.isCartPod(cart) ? cart : null;
    }
}
