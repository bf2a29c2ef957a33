package dev.samp.sampcoasters.advancement;

import com.mojang.serialization.Codec;

import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkConstraint;
import dev.samp.sampphysics.api.ServerPod;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's advancements: a custom trigger every advancement keys its criteria on, and the
 * small kit of helpers that award its events. Everything here is called from server code.
 */
public final class SampAdvancements {
    /** Fires with an event name, an optional key and a value. */
    public static final SampTrigger TRIGGER = Registry.register(BuiltInRegistries.TRIGGER_TYPES,
        Identifier.fromNamespaceAndPath("sampcoasters", "event"), new SampTrigger());

    /**
     * Train ids already ridden. Persistent and copy-on-death so a rider keeps their credits.
     */
    public static final AttachmentType<List<String>> RIDDEN_TRAINS = AttachmentRegistry.create(
        Identifier.fromNamespaceAndPath("sampcoasters", "ridden_trains"),
        builder -> builder.persistent(Codec.STRING.listOf()).copyOnDeath()
    );

    private SampAdvancements() {}

    /** Registers the ride tracker. */
    public static void init() {
        // Hooks the end-of-tick observer; the static fields above register on class init.
        SampRideTracker.register();
    }

    /** Awards an event to a player; does nothing for a null or removed player. */
    public static void award(@Nullable ServerPlayer player, String event) {
        award(player, event, null, 0d);
    }

    /** As above, keyed. */
    public static void award(@Nullable ServerPlayer player, String event, @Nullable String key) {
        award(player, event, key, 0d);
    }

    /** As above, valued. */
    public static void award(@Nullable ServerPlayer player, String event, double value) {
        award(player, event, null, value);
    }

    /** As above, keyed and valued. */
    public static void award(@Nullable ServerPlayer player, String event, @Nullable String key, double value) {
        // Removed players are skipped as well as null ones, so queued awards for departed players
        // vanish.
        if (player == null || player.isRemoved()) return;
        // Keys are lowercased here, once: the trigger compares exactly.
        TRIGGER.trigger(player, event, key == null ? null : key.toLowerCase(Locale.ROOT), value);
    }

    /** Awards the event to every non-spectator player within {@code radius} of {@code pos}. */
    public static void awardNear(ServerLevel level, Vec3 pos, double radius, String event) {
        // Squared distances avoid a square root per player.
        double r2 = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.distanceToSqr(pos) <= r2) award(player, event);
        }
    }

    /** One coupling fact, valued at the train's total cart count. */
    public static void cartsCoupled(@Nullable ServerPlayer player, ServerPod anyCartInTrain) {
        // Returns before the train walk when there is nobody to award.
        if (player == null) return;
        // The count includes the starting cart, so a lone cart gives 1.
        award(player, "carts_coupled", null, trainOf(anyCartInTrain).size());
    }

    /** The cart and whatever is coupled to it, transitively. */
    public static Set<ServerPod> trainOf(ServerPod cart) {
        // Seeded with the cart, which stays first in iteration order; the constraint call adds
        // coupled carts to this set.
        Set<ServerPod> train = new LinkedHashSet<>();
        train.add(cart);
        CoasterCartTrainLinkConstraint.augmentLoadingDependencyChain(train);
        return train;
    }
}
