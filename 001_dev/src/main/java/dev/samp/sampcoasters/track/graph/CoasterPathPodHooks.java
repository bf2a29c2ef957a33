package dev.samp.sampcoasters.track.graph;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.track.CoasterTrackPlacementCommitDeferral;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;
import dev.samp.sampcoasters.wiring.events.ChunkMoment;
import dev.samp.sampcoasters.wiring.events.ServerTick;
import dev.samp.sampcoasters.wiring.events.WorldMoment;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.pod.RemovalKind;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Keeps each dimension's coaster path graph in step with pod removal, chunk loads and level
 * unloads, and drains the per-tick deferral queues.
 */
public final class CoasterPathPodHooks {
    /**
     * Holds the loaded dimensions whose pod removals the observer handles; a level unload takes
     * its dimension out again.
     */
    private static final Set<ResourceKey<Level>> POD_OBSERVER_REGISTERED = ConcurrentHashMap.newKeySet();
    private static final BiConsumer<ServerPod, RemovalKind> COASTER_GRAPH_MAINTENANCE = (pod, reason) -> {
        // Only a plain removal prunes the graph; any other removal reason leaves edges in
        // place, and unwatched levels are ignored.
        if (reason != RemovalKind.REMOVED
                || !(pod.getLevel() instanceof ServerLevel sl)
                || !POD_OBSERVER_REGISTERED.contains(sl.dimension())) {
            return;
        }
        BoundingBox voxelBounds;
        try {
            voxelBounds = pod.zone().usedBlocks();
            // An empty zone has no voxels, so there is nothing to prune.
            if (voxelBounds == null) {
                return;
            }
        } catch (Exception ex) {
            SampCoasters.LOGGER.warn(
                    "Skipping coaster graph prune — could not resolve pod voxel bounds {}",
                    pod.id(), ex);
            return;
        }
        CoasterPathSavedData data = CoasterPathSavedData.tryGet(sl);
        if (data == null) {
            return;
        }
        CoasterPathGraph graph = data.graphFor(sl.dimension());
        // Alignment is marked invalid before the edges are removed and marked resolved only
        // after the components are realigned, so the dimension never looks aligned while its
        // graph is half-pruned.
        CoasterPathGraphManager.invalidateServerTangentAlignment(sl.dimension());
        graph.removeEdgesTouchingEndpointsIn(voxelBounds);
        CoasterPathTangentOrientation.alignConnectedComponents(sl, graph);
        CoasterPathGraphManager.markServerTangentAlignmentStaleResolved(sl.dimension());
        // Sent at once rather than scheduled, so clients drop the removed edges in the same
        // tick.
        data.setDirty();
        CoasterPathSync.broadcastDimension(sl.getServer(), sl.dimension());
    };

    static {
        PodEvents.onRemoved(COASTER_GRAPH_MAINTENANCE);
    }

    private CoasterPathPodHooks() {
    }

    public static void onLevelLoad(WorldMoment.Load event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        POD_OBSERVER_REGISTERED.add(sl.dimension());
    }

    public static void onLevelUnload(WorldMoment.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        // Clearing the marker stops the observer for this dimension until it loads again.
        // Pending deferred work for the dimension is dropped so it cannot be flushed against an
        // unloaded level.
        POD_OBSERVER_REGISTERED.remove(sl.dimension());
        CoasterPathAssemblyGraphDeferral.clearDimension(sl.dimension());
        CoasterTrackPlacementCommitDeferral.clearDimension(sl.dimension());
    }

    public static void onChunkLoad(ChunkMoment.Load event) {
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
        
        // Only a change causes a save, a span-cache reset and a broadcast. The broadcast is
        // scheduled rather than sent, because many chunks can load in one tick.
        if (graph.removeGhostNodesMissingAnchors(chunk)) {
            data.setDirty();
            ChainLiftSpanPathCache.invalidateAll();
            CoasterPathSync.scheduleBroadcastDimension(sl.getServer(), sl.dimension());
        }
    }

    public static void onServerTickPost(ServerTick.Post event) {
        // Placement commits and assembly work are flushed before the broadcasts, so any sync they
        // schedule goes out in this same tick.
        CoasterTrackPlacementCommitDeferral.flushPending(event.getServer());
        CoasterPathAssemblyGraphDeferral.flushPending(event.getServer());
        CoasterPathSync.flushPendingBroadcasts(event.getServer());
    }
}
