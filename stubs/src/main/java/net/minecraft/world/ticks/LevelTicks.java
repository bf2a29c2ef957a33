// Stand-in for Minecraft's LevelTicks: scheduled ticks by due game time, one per position and type.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> implements LevelTickAccess<T> {
    private record Key<T>(BlockPos pos, T type) {
    }

    private final Map<Key<T>, Long> due = new LinkedHashMap<>();

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        return due.containsKey(new Key<>(pos, type));
    }

    /** Schedules a tick unless one is already pending for this position and type. */
    public void schedule(BlockPos pos, T type, long dueTime) {
        due.putIfAbsent(new Key<>(pos, type), dueTime);
    }

    /** Runs (and forgets) every tick due by {@code now}, in scheduling order. */
    public void runDue(long now, BiConsumer<BlockPos, T> run) {
        List<Key<T>> ready = new ArrayList<>();
        due.forEach((k, t) -> {
            if (t <= now) {
                ready.add(k);
            }
        });
        for (Key<T> k : ready) {
            due.remove(k);
            run.accept(k.pos(), k.type());
        }
    }
}
