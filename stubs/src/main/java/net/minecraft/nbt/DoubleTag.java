// Stand-in for Minecraft's DoubleTag: an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }

    @Override public byte getId() { return 6; }
    @Override public DoubleTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public Number box() { return value; }
    /**
     * There is no d suffix, unlike Minecraft's SNBT text.
     */
    @Override public String toString() { return String.valueOf(value); }
}
