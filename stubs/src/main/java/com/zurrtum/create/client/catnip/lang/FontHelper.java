// Stand-in for Create's catnip FontHelper: text colour palettes for tooltips.
package com.zurrtum.create.client.catnip.lang;

import net.minecraft.ChatFormatting;

public class FontHelper {
    /** The plain and the highlighted style of tooltip text. */
    public record Palette(ChatFormatting primary, ChatFormatting highlight) {
        public static final Palette STANDARD_CREATE = new Palette(ChatFormatting.GRAY, ChatFormatting.GOLD);
    }
}
