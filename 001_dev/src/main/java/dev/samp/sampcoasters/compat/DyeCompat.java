package dev.samp.sampcoasters.compat;

/**
 * Dye lookups behind stable names.
 */
public final class DyeCompat {
    private DyeCompat() {}

    /** The color of a dye item: the inverse of {@link McCompat#dye}. */
    public static net.minecraft.world.item.DyeColor colorOf(net.minecraft.world.item.DyeItem item) {
        for (net.minecraft.world.item.DyeColor color : net.minecraft.world.item.DyeColor.values()) {
            if (McCompat.dye(color) == item) return color;
        }
        throw new IllegalArgumentException("Unknown dye item: " + item);
    }
}
