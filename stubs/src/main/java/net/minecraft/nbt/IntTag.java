// Stand-in for Minecraft's IntTag: an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    /**
     * Always builds a new tag in this stub, while Minecraft hands back cached tags for small
     * values.
     */
    public static IntTag valueOf(int v) { return new IntTag(v); }

    @Override public byte getId() { return 3; }
    @Override public IntTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value); }
}
