// Stand-in for Minecraft's Window: there is no window; it reports the default GUI size and a null handle.
package com.mojang.blaze3d.platform;

public class Window {
    public long handle() {
        return 0L;
    }

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
