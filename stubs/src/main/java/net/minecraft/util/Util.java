// Stand-in for Minecraft's Util: assorted helpers.
package net.minecraft.util;

public final class Util {
    private Util() {}

    // Returns the throwable; the game would stop a debugger here.
    public static <T extends Throwable> T pauseInIde(T t) { return t; }
}
