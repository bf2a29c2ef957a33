/*
 * Keeps each server dimension's coaster path graph in step with sub-level and chunk lifecycle
 * events. Loading a server level registers one shared observer per dimension. When a sub-level is
 * removed, that observer prunes edges with endpoints inside the sub-level's plot bounds, realigns
 * tangents, marks the saved data dirty and broadcasts the dimension. Chunk loads drop ghost nodes
 * whose anchors are missing and queue a broadcast, which each post-tick flush sends after the
 * deferred placement and assembly work. Unloading a level forgets its registration and clears that
 * dimension's deferred work.
 */
package dev.samp.sampcoasters.track.graph;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.track.CoasterTrackPlacementCommitDeferral;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "sampcoasters")
public final class CoasterPathSubLevelHooks {
    /**
     * Records the dimensions whose container already has the observer, so a repeated level load
     * does not register it twice; it is a concurrent set because it is shared static state.
     */
    private static final Set<ResourceKey<Level>> SUB_LEVEL_OBSERVER_REGISTERED = ConcurrentHashMap.newKeySet();
    private static final SubLevelObserver COASTER_GRAPH_MAINTENANCE = new SubLevelObserver() {
        @Override
        public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
            // Only a plain REMOVED sub-level on a server level triggers pruning; every other
            // removal reason leaves the graph untouched.
            if (reason != SubLevelRemovalReason.REMOVED
                    || !(subLevel.getLevel() instanceof ServerLevel sl)) {
                return;
            }
            BoundingBox voxelBounds;
            try {
                BoundingBox3ic bbox = subLevel.getPlot().getBoundingBox();
                // This is an identity check against the EMPTY sentinel: a plot with no bounds has
                // no voxels, so there is nothing to prune.
                if (bbox == BoundingBox3i.EMPTY) {
                    return;
                }
                voxelBounds = bbox.toMojang();
            } catch (Exception ex) {
                SampCoasters.LOGGER.warn(
                        "Skipping coaster graph prune — could not resolve sub-level voxel bounds {}",
                        subLevel.getUniqueId(), ex);
                return;
            }
            CoasterPathSavedData data = CoasterPathSavedData.tryGet(sl);
            if (data == null) {
                return;
            }
            CoasterPathGraph graph = data.graphFor(sl.dimension());
            // Tangent alignment is invalidated before the edges change and marked resolved only
            // after the components are realigned, so the alignment state brackets the whole
            // mutation.
            CoasterPathGraphManager.invalidateServerTangentAlignment(sl.dimension());
            graph.removeEdgesTouchingEndpointsIn(voxelBounds);
            CoasterPathTangentOrientation.alignConnectedComponents(sl, graph);
            CoasterPathGraphManager.markServerTangentAlignmentStaleResolved(sl.dimension());
            data.setDirty();
            // The broadcast is sent immediately here, whereas chunk loads only schedule one for
            // the tick flush.
            CoasterPathSync.broadcastDimension(sl.getServer(), sl.dimension());
        }
    };

    private CoasterPathSubLevelHooks() {
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        SubLevelContainer c = SubLevelContainer.getContainer(sl);
        if (!(c instanceof ServerSubLevelContainer ssc)) {
            return;
        }
        // add returns false when the dimension is already present, so the observer is attached at
        // most once while the dimension is tracked.
        if (SUB_LEVEL_OBSERVER_REGISTERED.add(sl.dimension())) {
            ssc.addObserver(COASTER_GRAPH_MAINTENANCE);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        SubLevelContainer c = SubLevelContainer.getContainer(sl);
        if (!(c instanceof ServerSubLevelContainer)) {
            return;
        }
        SUB_LEVEL_OBSERVER_REGISTERED.remove(sl.dimension());
        CoasterPathAssemblyGraphDeferral.clearDimension(sl.dimension());
        CoasterTrackPlacementCommitDeferral.clearDimension(sl.dimension());
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        if (!(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        chunk.getPos();
        CoasterPathSavedData data = CoasterPathSavedData.tryGet(sl);
        if (data == null) {
            return;
        }

        CoasterPathGraph graph = data.graphFor(sl.dimension());
        
        // Only when nodes were actually removed are the data dirtied, every chain lift span cache
        // invalidated and a broadcast queued.
        if (graph.removeGhostNodesMissingAnchors(chunk)) {
            data.setDirty();
            ChainLiftSpanPathCache.invalidateAll();
            CoasterPathSync.scheduleBroadcastDimension(sl.getServer(), sl.dimension());
        }
    }

    @SubscribeEvent
    public static void onServerTickPost(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        CoasterTrackPlacementCommitDeferral.flushPending(event.getServer());
        CoasterPathAssemblyGraphDeferral.flushPending(event.getServer());
        // Pending broadcasts flush last, so they reflect whatever the two deferral flushes applied
        // in this tick.
        CoasterPathSync.flushPendingBroadcasts(event.getServer());
    }
}
