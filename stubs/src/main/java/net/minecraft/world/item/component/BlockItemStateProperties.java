// Stand-in for Minecraft's BlockItemStateProperties: block state property values an item carries to placement.
package net.minecraft.world.item.component;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> next = new HashMap<>(properties);
        next.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(next));
    }

    /** The state with each carried property the block has set to its carried value. */
    public BlockState apply(BlockState state) {
        for (Property<?> p : state.getProperties()) {
            String v = properties.get(p.getName());
            if (v != null) state = set(state, p, v);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String v) {
        return p.getValue(v).map(t -> state.setValue(p, t)).orElse(state);
    }
}
