// Stand-in for Minecraft's Style: colour and click/hover behaviour of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor getColor, ClickEvent getClickEvent, HoverEvent getHoverEvent) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withColor(TextColor color) { return new Style(color, getClickEvent, getHoverEvent); }
    /**
     * Throws on a null format here, while Minecraft clears the colour; the colour is taken from
     * the format's RGB value.
     */
    public Style withColor(ChatFormatting format) { return withColor(TextColor.fromRgb(format.getColor())); }
    public Style withClickEvent(ClickEvent event) { return new Style(getColor, event, getHoverEvent); }
    public Style withHoverEvent(HoverEvent event) { return new Style(getColor, getClickEvent, event); }
}
