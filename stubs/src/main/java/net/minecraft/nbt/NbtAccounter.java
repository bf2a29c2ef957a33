// Stand-in for Minecraft's NbtAccounter: the size limit for reading NBT (not enforced here).
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
