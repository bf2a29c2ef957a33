package dev.samp.sampcoasters.track.cart;

import com.zurrtum.create.AllBlocks;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTangentOrientation;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * Static helpers that create a cart sub-level from scratch or turn an existing sub-level into a
 * cart by writing the cart block into its plot.
 */
public final class CoasterCartSpawner {
    private CoasterCartSpawner() {}

    /**
     * Spawns with no initial snap hit, so no initial track snap is applied.
     */
    @Nullable
    public static ServerPod spawnMinimalContraption(ServerLevel level, Vec3 plotOriginWorld, @Nullable Quaterniond trackOrientation) {
        return spawnMinimalContraption(level, plotOriginWorld, trackOrientation, null);
    }

    /**
     * @param trackOrientation when non-null, the contraption's world rotation is copied from it. {@code null} derives
     *                         the orientation from the track graph at {@code plotOriginWorld}.
     */
    @Nullable
    public static ServerPod spawnMinimalContraption(
        ServerLevel level,
        Vec3 plotOriginWorld,
        @Nullable Quaterniond trackOrientation,
        @Nullable CoasterPathTrackFrame.GraphHit initialSnapHit
    ) {
        // The snap is applied exactly when a hit is given.
        return spawnMinimalContraption(level, plotOriginWorld, trackOrientation, initialSnapHit, initialSnapHit != null);
    }

    /**
     * Returns null when the level has no server plot container, when the cart block cannot be
     * placed, or when any step throws; a sub-level allocated before the block write is marked
     * removed on that failure.
     */
    @Nullable
    public static ServerPod spawnMinimalContraption(
        ServerLevel level,
        Vec3 plotOriginWorld,
        @Nullable Quaterniond trackOrientation,
        @Nullable CoasterPathTrackFrame.GraphHit initialSnapHit,
        boolean applyInitialTrackSnap
    ) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            CoasterDiag.log("[COASTER-CART] spawnMinimalContraption: level pod container is not a ServerPods (" + raw + ")");
            return null;
        }
        try {
            // Tangents are aligned across connected components before the orientation is sampled,
            // so the derived rotation does not depend on which way each edge was drawn.
            CoasterPathGraph graph = CoasterPathGraphManager.get(level);
            CoasterPathTangentOrientation.alignConnectedComponents(level, graph);
            Quaterniond orientation;
            if (trackOrientation != null) {
                // The caller's quaternion is copied so later writes into the pose never alias it.
                orientation = new Quaterniond(trackOrientation);
            } else {
                // 6.25 is passed as the search limit for the nearest track around the plot origin.
                orientation = CoasterPathTrackFrame.quaternionWorldFromTrackAt(level, graph, plotOriginWorld, 6.25);
            }
            // The sub-level's logical position is the bearing centre, not the plot origin, so the
            // origin is shifted by the chosen orientation.
            Vec3 logicalPosition = CoasterCartLinkPlacement.bearingCenterWorld(plotOriginWorld, orientation);
            PoseCopy pose = new PoseCopy();
            pose.position().set(logicalPosition.x, logicalPosition.y, logicalPosition.z);
            pose.rotation().set(orientation);
            // The new pod's zone has its centre chunk ready for the block write at BlockPos.ZERO,
            // which the local accessor places relative to the zone centre.
            ServerPod sub = container.create(pose);
            PodZone plot = sub.zone();
            LevelAccessor embedded = plot.localBlocks();
            // A sub-level without the cart block is not a cart, so a failed write discards it
            // instead of leaving an empty contraption.
            if (!embedded.setBlock(BlockPos.ZERO, SampCoastersBlocks.COASTER_CART_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL)) {
                CoasterDiag.log("[COASTER-CART] spawnMinimalContraption: setBlock(cart) returned FALSE");
                sub.remove();
                return null;
            }
            // Rotate around the centre of the plot's centre block.
            BlockPos plotAnchor = plot.center();
            pose.pivot().set(
                    plotAnchor.getX() + 0.5,
                    plotAnchor.getY() + 0.5,
                    plotAnchor.getZ() + 0.5
            );
            // The pose is set again with the new pivot and the same position and orientation.
            sub.setPose(pose);
            // sync lastPose with the final logical pose.
            sub.snapLastPose();
            // The solver is told the pod's contents changed after the block was added.
            container.solver().weightChanged(sub);
            // The snap runs last, on a fully posed and registered pod.
            if (applyInitialTrackSnap && initialSnapHit != null) {
                CoasterCartTrackSnap.applyInitialSnapAfterSpawn(sub, level, initialSnapHit);
            }
            return sub;
        } catch (IllegalStateException e) {
            CoasterDiag.log("[COASTER-CART] spawnMinimalContraption threw", e);
            return null;
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER-CART] spawnMinimalContraption threw (non-ISE)", t);
            return null;
        }
    }

    /**
     * Returns null when the sub-level is already a cart, the position maps to no plot cell, the
     * container is not a server one, the target cell is occupied by a block that cannot be
     * replaced, or the block write fails.
     */
    @Nullable
    public static ServerPod retrofitPodAsCart(ServerPod sub, Level level, BlockPos levelPlacePos) {
        if (CoasterCartResolve.isCartPod(sub)) {
            return null;
        }

        BlockPos plotCell = CoasterCartResolve.zoneLocalCellAt(level, sub, levelPlacePos);
        if (plotCell == null) {
            return null;
        }

        LevelPods raw = Pods.in(sub.getLevel());
        if (!(raw instanceof ServerPods container)) {
            return null;
        }

        LevelAccessor embedded = sub.zone().localBlocks();
        BlockState existing = embedded.getBlockState(plotCell);
        if (!existing.isAir() && !existing.canBeReplaced()) {
            return null;
        }

        // The target cell may sit outside every existing plot chunk, so its chunk is created
        // before the write.
        ensurePlotChunk(sub, plotCell);

        if (!embedded.setBlock(plotCell, SampCoastersBlocks.COASTER_CART_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL)) {
            return null;
        }

        // Cached bearing data and the per-dimension id index are dropped because the sub-level now
        // holds a new cart block.
        CoasterCartBearingTickCache.invalidate(sub);
        CoasterCartIdIndex.invalidateDimension((ServerLevel) level);
        container.solver().weightChanged(sub);
        // retrofit has no known track hit, so the cart starts disengaged.
        CoasterCartTrackSnap.markSpawnedDisengaged(sub);
        // Links that no longer resolve are pruned before the cart state is broadcast, so clients
        // never receive stale links.
        CoasterCartTrainLinkConstraint.pruneDefunctLinks((ServerLevel) level, sub);
        CoasterCartTrainLinkSync.broadcastCart(sub);
        playSubLevelRetrofitPlaceSound(level, levelPlacePos);
        return sub;
    }

    /**
     * Retrofit writes the block into the plot directly, so no placement sound plays; play the industrial iron
     * block's place sound at {@code levelPos} instead.
     */
    private static void playSubLevelRetrofitPlaceSound(Level level, BlockPos levelPos) {
        SoundType sound = AllBlocks.INDUSTRIAL_IRON_BLOCK.defaultBlockState().getSoundType();
        // The volume is averaged with 1, so a sound type with volume 1 plays at 1 and one with 0.5
        // plays at 0.75.
        level.playSound(null, levelPos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1f) / 2f, sound.getPitch());
    }

    /** Creates the plot chunk containing {@code plotLocal} if it does not exist yet. */
    private static void ensurePlotChunk(ServerPod sub, BlockPos plotLocal) {
        PodZone plot = sub.zone();
        // Plot-local cells are relative to the centre block, so they are offset to global block
        // coordinates to find the chunk.
        BlockPos world = plotLocal.offset(plot.center());
        // A shift right by 4 divides by 16, rounding toward negative infinity: block x = -1 gives
        // chunk -1.
        ChunkPos globalChunk = new ChunkPos(world.getX() >> 4, world.getZ() >> 4);
        if (plot.chunkAt(globalChunk) == null) {
            plot.createEmptyChunk(globalChunk);
        }
    }
}
