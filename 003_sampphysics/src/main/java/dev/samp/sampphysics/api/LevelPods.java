package dev.samp.sampphysics.api;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The pods of one level.
 */
public interface LevelPods {
    Collection<? extends Pod> all();

    @Nullable
    Pod byId(UUID id);
}
