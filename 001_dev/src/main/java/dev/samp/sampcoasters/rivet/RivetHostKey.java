/*
 * Identifies where a rivet is mounted: a cell plus the id of the pod that hosts it, or null for a
 * cell in the world itself. of() takes the id from a live pod at the cell. equals and hashCode
 * compare both parts, so keys with a null id match on the cell alone.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record RivetHostKey(@Nullable UUID hostPodId, BlockPos cell) {

    public RivetHostKey {
        // Stored immutable so that a mutable position passed in can't change the key later.
        cell = cell.immutable();
    }

    public static RivetHostKey of(Level level, BlockPos cell) {
        Pod sub = Pods.at(level, cell);
        return sub != null && !sub.isRemoved()
            ? new RivetHostKey(sub.id(), cell)
            : new RivetHostKey(null, cell);
    }

    public static boolean isRivetPod(Pod sub) {
        return sub.zone().localBlocks().getBlockState(BlockPos.ZERO).is(SampCoastersBlocks.RIVET.get());
    }

    public static RivetHostKey world(BlockPos cell) {
        return new RivetHostKey(null, cell.immutable());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return obj instanceof RivetHostKey other
            && Objects.equals(hostPodId, other.hostPodId)
            && cell.equals(other.cell);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostPodId, cell);
    }
}
