package dev.samp.sampphysics.fabric;

import dev.samp.sampphysics.api.PodEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where the engine lets addons in on its work.
 */
public final class PodExtensions {
    private PodExtensions() {
    }

    /** Blocks are about to be made into a pod. */
    public static void beforeAssemble(final ServerLevel level, final Iterable<BlockPos> blocks) {
        PodEvents.fireBeforeAssemble(level, blocks);
    }
}
