package dev.samp.sampphysics.pod.weight;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.blocks.BlockTable;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps pods' weights in step with their blocks.
 */
public final class Reweigh {

    private Reweigh() {
    }

    /**
     * Recounts every live pod's weight from scratch.
     *
     * @param level level whose pods are counted
     */
    public static void all(ServerLevel level) {
        for (LivePod pod : PodGrid.forLevel(level).allPods()) {
            if (pod.isRemoved()) {
                continue;
            }
            FastBlockAccess blocks = new FastBlockAccess(level);
            // The floating count is redone even when the pod has no weights.
            pod.body().floating().recount(blocks, pod.zone().getBoundingBox());
            // followWeight runs only when recount stored a new count. An empty count leaves the
            // previous one in place.
            if (pod.weights() != null && pod.weights().recount(blocks, pod.zone().getBoundingBox())) {
                pod.body().followWeight(1.0F);
            }
        }
    }

    /**
     * Applies a block change to the owning pod's weight: the new block's mass is added and the old
     * one's taken away. A pod left without mass has its blocks broken and is marked for removal.
     *
     * @param physics        physics
     * @param owner          pod owning the position, or null
     * @param at             block position
     * @param before         block it held
     * @param after          block it holds now
     * @param simulationStep whether to update the body and tell the scene now
     */
    public static void block(PodPhysics physics, @Nullable Pod owner, BlockPos at, BlockState before, BlockState after, boolean simulationStep) {
        if (!(owner instanceof LivePod pod)) {
            return;
        }
        Level level = physics.getLevel();
        // Air contributes neither mass nor own inertia.
        Vec3 gainedTurn = after.isAir() ? null : BlockTable.spinWeightAt(level, at, after);
        Vec3 lostTurn = before.isAir() ? null : BlockTable.spinWeightAt(level, at, before);
        double gainedKilograms = after.isAir() ? 0D : BlockTable.weightAt(level, at, after);
        double lostKilograms = before.isAir() ? 0D : BlockTable.weightAt(level, at, before);
        // gainedByMud is true whenever the state changed and either side has mass.
        boolean gainedByMud = after != before && (gainedKilograms != 0D || lostKilograms != 0D);
        // The own-inertia values are compared by reference, so equal values held in different
        // objects still count as a change.
        if (gainedKilograms == lostKilograms && !gainedByMud && gainedTurn == lostTurn) {
            return;
        }
        PodWeight weight = pod.weights();
        // The new block is added before the old one is taken away. A one-block pod swapping its
        // block then never reaches zero mass in between.
        if (gainedKilograms != 0D) {
            weight.weighBlock(pod.getLevel(), after, at, gainedKilograms, gainedTurn);
        }
        if (lostKilograms != 0D) {
            weight.weighBlock(pod.getLevel(), before, at, -lostKilograms, lostTurn);
        }
        // The isRemoved check keeps a pod already on its way out from having its blocks broken
        // again.
        if (!pod.isRemoved() && weight.blocksGone()) {
            pod.zone().breakAllBlocks();
            pod.markForRemoval();
        } else if (simulationStep) {
            pod.body().followWeight((float) physics.substepFraction());
            physics.scene().weightChanged(pod);
        }
    }

    /**
     * Recounts the pods whose weights are {@link PodWeight#dueForRecount due for a recount}.
     *
     * @param level level of the pods
     * @param pods  pods to check
     */
    public static void countDueAgain(ServerLevel level, Iterable<LivePod> pods) {
        // The block access is created only once some pod is due, then shared by the rest.
        FastBlockAccess blocks = null;
        for (LivePod pod : pods) {
            PodWeight weight = pod.weights();
            if (pod.isRemoved() || weight == null || !weight.dueForRecount(pod.zone().getBoundingBox())) {
                continue;
            }
            if (blocks == null) {
                blocks = new FastBlockAccess(level);
            }
            pod.body().floating().recount(blocks, pod.zone().getBoundingBox());
            if (weight.recount(blocks, pod.zone().getBoundingBox())) {
                pod.body().followWeight(1.0F);
            }
        }
    }
}
