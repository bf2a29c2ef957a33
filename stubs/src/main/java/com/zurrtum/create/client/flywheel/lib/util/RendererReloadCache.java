// Stand-in for Flywheel's RendererReloadCache: values computed once per key until the renderer reloads.
package com.zurrtum.create.client.flywheel.lib.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class RendererReloadCache<K, V> {
    private final Function<K, V> factory;
    private final Map<K, V> map = new ConcurrentHashMap<>();

    public RendererReloadCache(Function<K, V> factory) {
        this.factory = factory;
    }

    public V get(K key) {
        return map.computeIfAbsent(key, factory);
    }
}
