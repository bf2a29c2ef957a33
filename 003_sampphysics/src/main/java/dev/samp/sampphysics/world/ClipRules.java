package dev.samp.sampphysics.world;

import dev.samp.sampphysics.pod.Pod;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.ClipContext;

import org.jetbrains.annotations.Nullable;

/**
 * What a clip passes through: the pods it skips.
 */
public record ClipRules(Set<Pod> skipped) {
    private static final ClipRules NONE = new ClipRules(Set.of());
    private static final Map<ClipContext, ClipRules> HELD = Collections.synchronizedMap(new WeakHashMap<>());

    public static ClipRules of(final ClipContext clip) {
        return HELD.getOrDefault(clip, NONE);
    }

    public static void set(final ClipContext clip, final ClipRules rules) {
        HELD.put(clip, rules);
    }

    /** These rules, also skipping the pod; a null pod changes nothing. */
    public ClipRules skipping(@Nullable final Pod pod) {
        if (pod == null) return this;
        final Set<Pod> more = new HashSet<>(skipped);
        more.add(pod);
        return new ClipRules(Set.copyOf(more));
    }
}
