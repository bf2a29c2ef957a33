package dev.samp.sampcoasters.track.cart.drive;

import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.advancement.SampRideTracker;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkConstraint;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSetup;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.joml.Vector3d;

/**
 * Driver controls for coaster carts. A player holding a lever toggles drive
 * mode on a cart train; a rider of an enabled cart then accelerates or brakes
 * it with throttle pulses.
 *
 * <p>The toggle and throttle are sent by the client as {@link TogglePayload} /
 * {@link ThrottlePayload}; the server validates and applies them. A throttle
 * entry that receives no fresh pulse within {@link #THROTTLE_TIMEOUT} ticks is
 * dropped.
 */
public final class CoasterCartDriverControl {
    // -------------------------------------------------------------------------
    // Lever enable state (persists on the cart pod)
    // -------------------------------------------------------------------------

    public static final String USER_DATA_DRIVE = "sampcoasters:driver_enabled";

    /** Top speed at full throttle. */
    private static final double DRIVE_TOP_SPEED = 18.0;
    /** Acceleration at full throttle, scaled by dt. */
    private static final double DRIVE_ACCEL = 7.0;
    /** Deceleration while braking, scaled by dt. */
    private static final double DRIVE_BRAKE = 14.0;
    /**
     * Ticks after the last throttle pulse before the entry is dropped and
     * the cart is no longer driven.
     */
    private static final long THROTTLE_TIMEOUT = 12;

    /**
     * False when the cart has no mod data or the key is absent, so carts that never had drive set
     * are locked.
     */
    public static boolean isDriveEnabled(ServerPod cart) {
        var root = cart.modData();
        return root != null && root.getBooleanOr(USER_DATA_DRIVE, false);
    }

    /**
     * Only this method writes the drive flag; disabling removes the key instead of storing false,
     * since reads default to false anyway.
     */
    private static void setDriveEnabled(ServerPod cart, boolean enabled) {
        var root = cart.modData();
        // A cart with no mod data gets a fresh tag so the flag has somewhere to live.
        if (root == null) root = new net.minecraft.nbt.CompoundTag();
        if (enabled) {
            root.putBoolean(USER_DATA_DRIVE, true);
        } else {
            root.remove(USER_DATA_DRIVE);
        }
        // An empty tag is stored as null, so switching drive off on a cart with no other mod data
        // leaves it with none.
        cart.setModData(root.isEmpty() ? null : root);
    }

    // -------------------------------------------------------------------------
    // Per-tick steering (called from the controller)
    // -------------------------------------------------------------------------

    private record Throttle(int value, long gameTime, UUID driver) {}
    /**
     * Keyed by cart pod id, so each cart has one entry. A later pulse from any rider replaces it,
     * driver included. Entries are only dropped on a zero pulse, on disable, or lazily in apply().
     */
    private static final Map<UUID, Throttle> THROTTLE = new ConcurrentHashMap<>();
    /**
     * Keyed by driver UUID, so one player's readout is rate-limited across whichever cart they
     * drive.
     */
    private static final Map<UUID, Long> LAST_HUD = new ConcurrentHashMap<>();

    /**
     * Adjusts the along-track speed according to the rider's throttle. Only
     * the magnitude is changed, in the direction the cart is already moving:
     * positive throttle accelerates up to the top speed, negative throttle
     * brakes down to standstill.
     */
    public static void apply(ServerPod sub, ServerLevel level, Solver backend, Vector3d tangent, double dt) {
        // No entry means the cart is coasting and is left untouched.
        Throttle t = THROTTLE.get(sub.id());
        if (t == null) return;
        // Stale entries are removed here, on the next tick after the timeout. A pulse at tick 100
        // still drives at tick 112 and is dropped at 113. The enable flag is rechecked because it
        // can be cleared between pulses.
        if (level.getGameTime() - t.gameTime() > THROTTLE_TIMEOUT || !isDriveEnabled(sub)) {
            THROTTLE.remove(sub.id());
            return;
        }
        // Signed speed along the track tangent.
        double rawAlong = backend.velocity(sub, new Vector3d()).dot(tangent);
        // Drive along the direction of actual motion; a cart clearly rolling
        // against the tangent is driven backward along it.
        Vector3d dir = rawAlong < -0.3 ? new Vector3d(tangent).negate() : new Vector3d(tangent);
        // Between -0.3 and 0 the cart keeps the tangent direction and along stays slightly
        // negative. Full throttle at -0.2 with dt 0.05 targets 0.15, a push of 0.35. Braking
        // targets 0, a push of 0.2 toward standstill.
        double along = rawAlong < -0.3 ? -rawAlong : rawAlong;
        double target = along;
        if (t.value() > 0) {
            // Accelerate toward the top speed; a cart already faster is left
            // as it is.
            if (along < DRIVE_TOP_SPEED) {
                // At along 10 and dt 0.05 the target is 10.35. At 17.9 it is capped at 18.0.
                target = Math.min(DRIVE_TOP_SPEED, along + DRIVE_ACCEL * dt);
            }
        } else if (t.value() < 0) {
            // Brake down to standstill, never reversing.
            target = Math.max(0, along - DRIVE_BRAKE * dt);
        }
        // Stored throttle is never 0, because handleThrottle removes the entry instead. A zero
        // delta therefore only occurs at the top speed or at standstill.
        double delta = target - along;
        // Skip negligible changes instead of pushing a near-zero impulse.
        if (Math.abs(delta) > 1e-6) {
            backend.addVelocity(sub, new Vector3d(dir).mul(delta), new Vector3d());
        }

        // Action-bar readout for the driver, at most every 8 ticks.
        Long last = LAST_HUD.get(t.driver());
        // The timestamp is recorded even when the driver is offline, so the next attempt also
        // waits 8 ticks.
        if (last == null || level.getGameTime() - last >= 8) {
            LAST_HUD.put(t.driver(), level.getGameTime());
            ServerPlayer driver = level.getServer().getPlayerList().getPlayer(t.driver());
            if (driver != null) {
                // Within 0.5 of top speed counts as full throttle, e.g. 17.5 or more.
                if (t.value() > 0 && along >= DRIVE_TOP_SPEED - 0.5) {
                    SampRideTracker.noteFullThrottle(t.driver());
                }
                // abs() because along can be slightly negative near standstill. ▲ marks accelerate
                // and ▼ marks brake.
                PlayerCompat.displayClientMessage(driver, Component.translatable("sampcoasters.drive.hud",
                    String.format("%.1f", Math.abs(along)), t.value() > 0 ? "▲" : "▼"), true);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Payloads
    // -------------------------------------------------------------------------

    /** Throttle pulse from the client; only its sign is used (-1, 0, +1). */
    public record ThrottlePayload(byte throttle) implements CustomPacketPayload {
        public static final Type<ThrottlePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "cart_drive_throttle"));
        /**
         * One signed byte on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ThrottlePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BYTE, ThrottlePayload::throttle, ThrottlePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Toggles the drive state of the cart train found at the targeted cell. */
    public record TogglePayload(BlockPos cell) implements CustomPacketPayload {
        public static final Type<TogglePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "cart_drive_toggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TogglePayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, TogglePayload::cell, TogglePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private CoasterCartDriverControl() {}

    public static void registerPayloads(PacketSetup reg) {
        reg.playToServer(ThrottlePayload.TYPE, ThrottlePayload.STREAM_CODEC, CoasterCartDriverControl::handleThrottle);
        reg.playToServer(TogglePayload.TYPE, TogglePayload.STREAM_CODEC, CoasterCartDriverControl::handleToggle);
    }

    /**
     * Drops the pulse if the sender is not riding a live cart.
     */
    private static void handleThrottle(ThrottlePayload payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel level)) return;
            ServerPod cart = ridingCart(player);
            if (cart == null) return;
            // The byte is signed, so 1 to 127 accelerate and -128 to -1 brake.
            int value = Integer.signum(payload.throttle());
            if (!isDriveEnabled(cart)) {
                // A zero pulse on a locked cart is silent, so the "locked" message only appears
                // while the rider is actually pressing.
                if (value != 0) {
                    PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.drive.locked"), true);
                }
                return;
            }
            // Releasing the throttle stops driving at once instead of waiting out the timeout.
            if (value == 0) {
                THROTTLE.remove(cart.id());
            } else {
                // Refreshes the timeout and makes the sender the driver who gets the readout.
                THROTTLE.put(cart.id(), new Throttle(value, level.getGameTime(), player.getUUID()));
            }
        });
    }

    private static void handleToggle(TogglePayload payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel level)) return;
            // Only players who may build and hold a lever in the main hand.
            if (!player.mayBuild() || !player.getMainHandItem().is(Items.LEVER)) return;
            // Edit rights are checked on the client-sent cell before the world is read.
            if (!ServerGuard.canEdit(player, payload.cell())) return;

            Pod hit = CoasterCartResolve.findCartPodAt(level, payload.cell());
            if (!(hit instanceof ServerPod cart) || cart.isRemoved()) return;

            // The new state comes from the clicked cart alone. A train with mixed states ends up
            // uniform.
            boolean enable = !isDriveEnabled(cart);
            // Apply to the whole connected train.
            Set<ServerPod> train = new LinkedHashSet<>();
            // The LinkedHashSet drops duplicates and keeps the clicked cart first. train.size()
            // counts the clicked cart plus whatever the chain call adds.
            train.add(cart);
            CoasterCartTrainLinkConstraint.augmentLoadingDependencyChain(train);
            for (ServerPod member : train) {
                setDriveEnabled(member, enable);
                if (!enable) {
                    // apply() would also drop it on its next run; removing it here keeps the map
                    // clean right away.
                    THROTTLE.remove(member.id()); // drop any active throttle
                }
            }
            // The advancement is granted only when enabling, with the train size passed along.
            if (enable) SampAdvancements.award(player, "drive_enabled", train.size());
            PlayerCompat.displayClientMessage(player, Component.translatable(
                enable ? "sampcoasters.drive.enabled" : "sampcoasters.drive.disabled", train.size()), true);
            // The pitch differs so enabling (0.6) and disabling (0.5) sound distinct.
            level.playSound(null, player.blockPosition(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6f,
                enable ? 0.6f : 0.5f);
        });
    }

    /**
     * Null if the player is not riding, the vehicle has no pod, or the pod is removed or is not a
     * cart.
     */
    private static ServerPod ridingCart(ServerPlayer player) {
        Entity vehicle = player.getVehicle();
        if (vehicle == null) return null;
        Pod sub = Pods.at(vehicle);
        return sub instanceof ServerPod s && !s.isRemoved() && CoasterCartResolve.isCartPod(s) ? s : null;
    }
}
