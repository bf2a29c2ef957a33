// Stand-in for Minecraft's DyeColor: the sixteen dye colours with their diffuse RGB.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.material.MapColor;

/**
 * Unlike Minecraft's DyeColor, no numeric id, firework colour or text colour is kept for each
 * colour here.
 */
public enum DyeColor implements StringRepresentable {
    WHITE(0xF9FFFE, MapColor.SNOW), ORANGE(0xF9801D, MapColor.COLOR_ORANGE), MAGENTA(0xC74EBD, MapColor.COLOR_MAGENTA),
    LIGHT_BLUE(0x3AB3DA, MapColor.COLOR_LIGHT_BLUE), YELLOW(0xFED83D, MapColor.COLOR_YELLOW),
    LIME(0x80C71F, MapColor.COLOR_LIGHT_GREEN), PINK(0xF38BAA, MapColor.COLOR_PINK), GRAY(0x474F52, MapColor.COLOR_GRAY),
    LIGHT_GRAY(0x9D9D97, MapColor.COLOR_LIGHT_GRAY), CYAN(0x169C9C, MapColor.COLOR_CYAN), PURPLE(0x8932B8, MapColor.COLOR_PURPLE),
    BLUE(0x3C44AA, MapColor.COLOR_BLUE), BROWN(0x835432, MapColor.COLOR_BROWN), GREEN(0x5E7C16, MapColor.COLOR_GREEN),
    RED(0xB02E26, MapColor.COLOR_RED), BLACK(0x1D1D21, MapColor.COLOR_BLACK);

    private final int diffuse;
    private final MapColor mapColor;

    DyeColor(int rgb, MapColor mapColor) {
        this.diffuse = 0xFF000000 | rgb;
        this.mapColor = mapColor;
    }

    public MapColor getMapColor() { return mapColor; }

    /** ARGB, opaque. */
    public int getTextureDiffuseColor() { return diffuse; }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override
    public String getSerializedName() { return getName(); }
}
