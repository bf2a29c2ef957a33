// Stand-in for Minecraft's SystemToast: system toasts are not shown here.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    /** Adds or updates the toast of this id; nothing is shown without a window. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
    }

    public static class SystemToastId {
    }
}
