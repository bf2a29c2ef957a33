// Stand-in for Minecraft's ARGB: packed 0xAARRGGBB colours.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int color(int alpha, int rgb) { return alpha << 24 | rgb & 0xFFFFFF; }
}
