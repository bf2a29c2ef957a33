// Stand-in for Minecraft's DataComponentPatch: the components a stack sets beyond its item's defaults.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only the components that were set; unlike Minecraft's patch, it cannot record a removed
 * component.
 */
public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Object> set;

    private DataComponentPatch(Map<DataComponentType<?>, Object> set) {
        this.set = set;
    }

    public static Builder builder() { return new Builder(); }

    public boolean isEmpty() { return set.isEmpty(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> set = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            set.put(type, value);
            return this;
        }

        public DataComponentPatch build() { return new DataComponentPatch(Map.copyOf(set)); }
    }
}
