// Stand-in for Fabric API's Event: listeners kept by phase, phases in their declared order, and an invoker
// that the event's factory builds over the current listeners.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final List<Identifier[]> orderings = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Listeners of phase first run before those of phase second. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        if (first.equals(second)) throw new IllegalArgumentException("A phase cannot be ordered after itself: " + first);
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
        orderings.add(new Identifier[] {first, second});
        rebuild();
    }

    // Phases sorted so every ordering holds; among free phases the earliest declared goes first (a cycle is
    // broken the same way).
    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<Identifier> left = new ArrayList<>(phases.keySet());
        List<T> all = new ArrayList<>();
        while (!left.isEmpty()) {
            Identifier next = left.stream()
                .filter(p -> orderings.stream().noneMatch(o -> o[1].equals(p) && left.contains(o[0])))
                .findFirst().orElse(left.get(0));
            left.remove(next);
            all.addAll(phases.get(next));
        }
        invoker = invokerFactory.apply(all.toArray((T[]) Array.newInstance(type, 0)));
    }
}
