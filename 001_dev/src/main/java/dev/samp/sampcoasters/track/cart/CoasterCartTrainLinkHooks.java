package dev.samp.sampcoasters.track.cart;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Wires train link persistence into each server dimension's sub-level container and clears
 * per-dimension caches on unload.
 */
@EventBusSubscriber(modid = "sampcoasters")
public final class CoasterCartTrainLinkHooks {

    /**
     * Concurrent set so a dimension's observer is added once per load even if Load fires again.
     */
    private static final Set<ResourceKey<Level>> OBSERVER_REGISTERED = ConcurrentHashMap.newKeySet();

    private static final SubLevelObserver TRAIN_LINK_OBSERVER = new SubLevelObserver() {
        @Override
        public void onSubLevelAdded(final SubLevel subLevel) {
            if (!(subLevel instanceof ServerSubLevel cart)) {
                return;
            }
            if (!(cart.getLevel() instanceof ServerLevel level)) {
                return;
            }
            // The id index is invalidated at once, but link restore waits for a later server task
            // so the new sub-level is fully set up first.
            CoasterCartIdIndex.invalidateDimension(level);
            level.getServer().execute(() -> {
                // The cart may have been removed, or may not be a cart, by the time the deferred
                // task runs.
                if (cart.isRemoved() || !CoasterCartResolve.isCartSubLevel(cart)) {
                    return;
                }
                CoasterCartTrainLinkConstraint.tryRestoreLink(cart, level);
                CoasterCartTrainLinkSync.broadcastCart(cart);
            });
        }

        @Override
        public void onSubLevelRemoved(final SubLevel subLevel, final SubLevelRemovalReason reason) {
            // Only a real removal breaks links; other reasons such as unloading keep the persisted
            // links.
            if (reason != SubLevelRemovalReason.REMOVED) {
                return;
            }
            if (!(subLevel instanceof ServerSubLevel cart) || !CoasterCartResolve.isCartSubLevel(cart)) {
                return;
            }
            CoasterCartTrainLinkConstraint.onCartRemoved(cart);
        }
    };

    private CoasterCartTrainLinkHooks() {}

    @SubscribeEvent
    public static void onLevelLoad(final LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        final SubLevelContainer raw = SubLevelContainer.getContainer(level);
        if (!(raw instanceof ServerSubLevelContainer container)) {
            return;
        }
        // Restore and the full broadcast run only for the first Load of a dimension, matching the
        // single observer registration.
        if (OBSERVER_REGISTERED.add(level.dimension())) {
            container.addObserver(TRAIN_LINK_OBSERVER);
            CoasterCartTrainLinkConstraint.restorePersistedLinks(level);
            level.getServer().execute(() -> CoasterCartTrainLinkSync.broadcastAllCartsInDimension(level));
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(final LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        CoasterCartTrainLinkConstraint.clearDimension(level.dimension());
        CoasterCartBearingTickCache.clearDimension(level);
        CoasterCartIdIndex.clearDimension(level.dimension());
        // Clearing the marker lets a later reload of the dimension register the observer again.
        OBSERVER_REGISTERED.remove(level.dimension());
    }
}
