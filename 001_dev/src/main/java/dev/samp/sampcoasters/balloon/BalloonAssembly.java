/*
 * Keeps balloons bound to the right host after pod assembly or disassembly moves blocks.
 * onHostBlocksMoved gathers the moved source cells and scans every live balloon pod whose stored
 * host lattice cell is among them, rebinding it to the transform's image of that cell. When a
 * source sub-level id is given, it also walks the host index entries for that sub-level and does
 * the same for each balloon found by id. Finally it re-derives every balloon's host key across the
 * level. A rebind updates the index first, the block entity second, then re-registers the tether.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Re-binds balloon host keys after pod assembly / disassembly moves zone blocks.
 */
public final class BalloonAssembly {

    private BalloonAssembly() {
    }

    /**
     * Overload without a known source host sub-level.
     */
    public static void onHostBlocksMoved(
            ServerLevel level,
            BlockMove transform,
            Iterable<BlockPos> movedSources) {
        // Passing null skips the pass over the host index, so only the level-wide lattice scan and
        // the final refresh run.
        onHostBlocksMoved(level, transform, movedSources, null);
    }

    /**
     * Re-binds balloons whose host lattice cells move with this assembly op.
     *
     * @param sourceSubLevelId host sub-level the blocks were moved out of, or null if unknown
     */
    public static void onHostBlocksMoved(
            ServerLevel level,
            BlockMove transform,
            Iterable<BlockPos> movedSources,
            @Nullable UUID sourceSubLevelId) {
        // Balloons are looked up in the level the blocks were moved into, the level passed in.
        ServerLevel resultingLevel = level;
        // Null entries are dropped and duplicates collapse, so an input holding only nulls ends
        // the call early, before any refresh.
        Set<BlockPos> movedLattice = new HashSet<>();
        for (BlockPos oldCell : movedSources) {
            if (oldCell != null) {
                movedLattice.add(oldCell);
            }
        }
        if (movedLattice.isEmpty()) {
            return;
        }
        rebindBalloonsOnMovedLattice(resultingLevel, transform, movedLattice);
        if (sourceSubLevelId != null) {
            BalloonHostIndex index = BalloonHostIndex.get(level);
            // Iterates a snapshot because rebindBalloon changes the index inside this loop.
            for (Map.Entry<BalloonHostKey, UUID> entry : new ArrayList<>(index.entries())) {
                if (!entry.getKey().hostPodId().equals(sourceSubLevelId)) {
                    continue;
                }
                ServerPod balloon = BalloonResolve.findBalloonById(resultingLevel, entry.getValue());
                if (balloon == null) {
                    continue;
                }
                BalloonBlockEntity be = balloonBlockEntity(balloon);
                if (be == null) {
                    continue;
                }
                BlockPos lattice = be.hostLatticePos();
                // A null lattice means the block entity never resolved its host lattice cell, so
                // such a balloon cannot be matched to a moved cell and is left for the final
                // refresh.
                if (lattice == null || !movedLattice.contains(lattice)) {
                    continue;
                }
                // The balloon follows its host cell: a host on moved cell A is rebound to whatever
                // host key BalloonHostKey.of finds at transform.apply(A).
                BlockPos newLattice = transform.apply(lattice);
                rebindBalloonOnHostLattice(resultingLevel, balloon, be, newLattice);
            }
        }
        // Runs even when nothing matched above, so every balloon's key is re-checked against the
        // post-move state of its host.
        refreshAllBalloonHosts(resultingLevel);
    }

    /**
     * Scans all pods rather than the host index, so balloons are matched by the lattice cell
     * stored on their block entity.
     */
    private static void rebindBalloonsOnMovedLattice(
            ServerLevel level,
            BlockMove transform,
            Set<BlockPos> movedLattice) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        for (Pod sub : container.all()) {
            if (!(sub instanceof ServerPod balloonSub) || balloonSub.isRemoved()) {
                continue;
            }
            if (!BalloonResolve.isBalloonPod(balloonSub)) {
                continue;
            }
            BalloonBlockEntity be = balloonBlockEntity(balloonSub);
            if (be == null) {
                continue;
            }
            BlockPos lattice = be.hostLatticePos();
            if (lattice == null || !movedLattice.contains(lattice)) {
                continue;
            }
            BlockPos newLattice = transform.apply(lattice);
            rebindBalloonOnHostLattice(level, balloonSub, be, newLattice);
        }
    }

    /**
     * Re-validates the host binding of every balloon in the level.
     */
    public static void refreshAllBalloonHosts(ServerLevel level) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        for (Pod sub : container.all()) {
            if (!(sub instanceof ServerPod balloonSub) || balloonSub.isRemoved()) {
                continue;
            }
            if (!BalloonResolve.isBalloonPod(balloonSub)) {
                continue;
            }
            BalloonBlockEntity be = balloonBlockEntity(balloonSub);
            if (be == null) {
                continue;
            }
            // A null key leaves the balloon untouched. A changed key takes the full rebind path.
            // An unchanged key only refreshes the lattice cell and tether registration, without
            // touching the index.
            BalloonHostKey newKey = BalloonHostKey.relocateHostKey(level, be, balloonSub);
            if (newKey == null) {
                continue;
            }
            if (!newKey.equals(be.hostKey())) {
                rebindBalloon(level, balloonSub, be, newKey);
                continue;
            }
            be.refreshHostLattice(level, newKey);
            BalloonTetherController.register(balloonSub, be);
        }
    }

    private static void rebindBalloonOnHostLattice(
            ServerLevel level,
            UUID balloonId,
            BlockPos newLatticeCell) {
        // Returns quietly when the balloon pod or its block entity cannot be found.
        ServerPod balloon = BalloonResolve.findBalloonById(level, balloonId);
        if (balloon == null) {
            return;
        }
        BalloonBlockEntity be = balloonBlockEntity(balloon);
        if (be == null) {
            return;
        }
        rebindBalloonOnHostLattice(level, balloon, be, newLatticeCell);
    }

    private static void rebindBalloonOnHostLattice(
            ServerLevel level,
            ServerPod balloon,
            BalloonBlockEntity be,
            BlockPos newLatticeCell) {
        // When no host key resolves at the new cell, the balloon keeps its old binding.
        BalloonHostKey newKey = BalloonHostKey.of(level, newLatticeCell);
        if (newKey == null) {
            return;
        }
        rebindBalloon(level, balloon, be, newKey);
    }

    private static void rebindBalloon(
            ServerLevel level,
            ServerPod balloonSub,
            BalloonBlockEntity be,
            BalloonHostKey newKey) {
        // The old key must be read before be.rebindHost overwrites it, because the index rebind
        // needs both keys to move the balloon id from one to the other.
        BalloonHostKey oldKey = be.hostKey();
        if (oldKey.equals(newKey)) {
            be.refreshHostLattice(level, newKey);
            BalloonTetherController.register(balloonSub, be);
            return;
        }
        BalloonHostIndex.get(level).rebindHost(oldKey, newKey, balloonSub.id());
        be.rebindHost(newKey);
        BalloonTetherController.register(balloonSub, be);
    }

    @Nullable
    private static BalloonBlockEntity balloonBlockEntity(ServerPod balloonSub) {
        // A balloon's block entity always sits at local position ZERO of its pod zone; null is
        // returned when it is absent or of another type.
        LevelAccessor embedded = balloonSub.zone().localBlocks();
        BlockEntity blockEntity = embedded.getBlockEntity(BlockPos.ZERO);
        return blockEntity instanceof BalloonBlockEntity be ? be : null;
    }
}
