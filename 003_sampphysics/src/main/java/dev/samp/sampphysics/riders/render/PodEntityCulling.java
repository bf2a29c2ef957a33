package dev.samp.sampphysics.riders.render;

import dev.samp.sampphysics.zone.ZoneChunkAnswers;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Whether entities in a section show. Zone sections are never built by the game, as pods draw their
 * blocks themselves, so entities in a zone count as in a shown section.
 */
public final class PodEntityCulling {
    private PodEntityCulling() {
    }

    /** True in a zone, null elsewhere for the game to answer. */
    @Nullable
    public static Boolean sectionReady(@Nullable final ClientLevel level, final BlockPos pos) {
        return level != null && ZoneChunkAnswers.gridHolding(level, pos.getX() >> 4, pos.getZ() >> 4) != null ? Boolean.TRUE : null;
    }
}
