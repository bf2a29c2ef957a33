package dev.samp.sampphysics.api;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * The pods of one server level.
 */
public interface ServerPods extends LevelPods {
    @Override
    Collection<? extends ServerPod> all();

    @Override
    @Nullable
    ServerPod byId(UUID id);

    /** Whether the position is in the space the zones of this level take. */
    boolean isZoneSpace(BlockPos pos);

    Solver solver();

    /** A new empty pod at the pose; its zone's middle chunk is ready for blocks. */
    ServerPod create(PoseCopy pose);
}
