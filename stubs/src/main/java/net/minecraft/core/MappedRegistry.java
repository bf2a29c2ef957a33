// Stand-in for Minecraft's MappedRegistry: the map-backed registry behind every Registry.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (byId.containsKey(k.identifier())) throw new IllegalStateException("Duplicate registration of " + k);
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(k.identifier(), ref);
        // A value already registered under another id is accepted and getKey then gives the new
        // id; Minecraft's rejects duplicate values and frozen registries.
        byValue.put(value, k.identifier());
        return ref;
    }

    @Override public T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }

    @Override public Identifier getKey(T value) { return byValue.get(value); }
    @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    @Override public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
}
