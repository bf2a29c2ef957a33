// Stand-in for Create's catnip Color: packed RGB colour mixing.
package com.zurrtum.create.catnip.theme;

public class Color {
    /** Mixes two packed colours channel by channel; w = 0 gives c1, w = 1 gives c2. */
    public static int mixColors(int c1, int c2, float w) {
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (c1 >>> shift) & 0xFF, b = (c2 >>> shift) & 0xFF;
            out |= (Math.round(a + (b - a) * w) & 0xFF) << shift;
        }
        return out;
    }
}
