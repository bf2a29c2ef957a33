// Stand-in for Minecraft's ChatFormatting: the named text colours.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only six of the game's sixteen colours, and no styles.
     */
    AQUA('b', 0x55FFFF), RED('c', 0xFF5555), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF);

    private final char code;
    private final int color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.color = color;
    }

    public Integer getColor() { return color; }

    @Override public String toString() { return "\u00a7" + code; }
}
