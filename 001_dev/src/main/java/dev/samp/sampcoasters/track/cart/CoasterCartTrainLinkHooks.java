/*
 * Keeps cart train links in step with the pod and level lifecycle. The static block subscribes two
 * listeners to pod add and remove events when the class first initializes. An added cart has its
 * link restored and broadcast on a later server task. A removed cart has its links dropped. Level
 * load restores a dimension's persisted links and broadcasts them once, and unload clears that
 * dimension's link, bearing-cache and id-index state so a reload can start fresh.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.wiring.events.WorldMoment;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.pod.RemovalKind;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class CoasterCartTrainLinkHooks {

    /**
     * Concurrent set so a dimension's links are restored once per load even if Load fires again.
     */
    private static final Set<ResourceKey<Level>> OBSERVER_REGISTERED = ConcurrentHashMap.newKeySet();

    /**
     * The dimension's id index is invalidated at once, while restore and broadcast wait for a
     * later server task. By then the cart may be gone or no longer count as a cart, so both
     * conditions are checked again inside the task.
     */
    private static final Consumer<ServerPod> TRAIN_LINK_ADDED = cart -> {
        if (!(cart.getLevel() instanceof ServerLevel level)) {
            return;
        }
        CoasterCartIdIndex.invalidateDimension(level);
        level.getServer().execute(() -> {
            if (cart.isRemoved() || !CoasterCartResolve.isCartPod(cart)) {
                return;
            }
            CoasterCartTrainLinkConstraint.tryRestoreLink(cart, level);
            CoasterCartTrainLinkSync.broadcastCart(cart);
        });
    };

    /**
     * Only RemovalKind.REMOVED drops a cart's links. Any other removal kind, and any pod that is
     * not a cart, leaves link state untouched.
     */
    private static final BiConsumer<ServerPod, RemovalKind> TRAIN_LINK_REMOVED = (cart, reason) -> {
        if (reason != RemovalKind.REMOVED) {
            return;
        }
        if (!CoasterCartResolve.isCartPod(cart)) {
            return;
        }
        CoasterCartTrainLinkConstraint.onCartRemoved(cart);
    };

    static {
        // These run once, during class initialization, so both listeners are registered a single
        // time for the whole server and are never unregistered here.
        PodEvents.onAdded(TRAIN_LINK_ADDED);
        PodEvents.onRemoved(TRAIN_LINK_REMOVED);
    }

    private CoasterCartTrainLinkHooks() {}

    /**
     * Levels that are not server-side, and those whose pod container is not a ServerPods, are
     * ignored. Links are restored synchronously here, and only the client broadcast is deferred to
     * a server task.
     */
    public static void onLevelLoad(final WorldMoment.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        final LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods)) {
            return;
        }
        // Restore and the full broadcast run only for the first Load of a dimension.
        if (OBSERVER_REGISTERED.add(level.dimension())) {
            CoasterCartTrainLinkConstraint.restorePersistedLinks(level);
            level.getServer().execute(() -> CoasterCartTrainLinkSync.broadcastAllCartsInDimension(level));
        }
    }

    /**
     * Link, bearing-cache and id-index state for the dimension are all cleared, whatever the
     * reason for the unload.
     */
    public static void onLevelUnload(final WorldMoment.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        CoasterCartTrainLinkConstraint.clearDimension(level.dimension());
        CoasterCartBearingTickCache.clearDimension(level);
        CoasterCartIdIndex.clearDimension(level.dimension());
        // Clearing the marker lets a later reload of the dimension restore its links again.
        OBSERVER_REGISTERED.remove(level.dimension());
    }
}
