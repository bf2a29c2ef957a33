// Stand-in for Minecraft's InputConstants: keys and key polling. There is no keyboard, so keys are held only when set.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    public static final int KEY_LALT = 342;
    public static final int KEY_RALT = 346;

    private InputConstants() {
    }

    public static boolean isKeyDown(int key) {
        return HELD.contains(key);
    }

    public static boolean isKeyDown(Window window, int key) {
        return isKeyDown(key);
    }

    /** Holds or releases a physical key (GLFW key code). */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }
    }
}
