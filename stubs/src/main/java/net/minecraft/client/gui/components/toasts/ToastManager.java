// Stand-in for Minecraft's ToastManager: toasts are not shown without a window, so they are dropped.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
