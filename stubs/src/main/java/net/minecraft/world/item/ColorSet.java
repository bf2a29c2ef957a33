// Stand-in for Minecraft's colour-keyed sets (one entry per DyeColor), as read through pick.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

public final class ColorSet<T> {
    private final Map<DyeColor, T> byColor = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> factory) {
        for (DyeColor c : DyeColor.values()) byColor.put(c, factory.apply(c));
    }

    public T pick(DyeColor color) { return byColor.get(color); }
}
