/*
 * Holds three distinct toast ids, one each for load, save and physics problems, so notices of
 * different kinds stay apart, plus a helper that reaches the game's toast manager through its gui.
 */
package dev.samp.sampphysics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.ToastManager;

/**
 * Toast ids and toast lookup for physics problem notices.
 */
public final class ProblemToasts {
    /**
     * Each id is its own new instance, so only identity tells the kinds apart.
     */
    public static final SystemToast.SystemToastId LOAD_PROBLEM = new SystemToast.SystemToastId();
    public static final SystemToast.SystemToastId SAVE_PROBLEM = new SystemToast.SystemToastId();
    public static final SystemToast.SystemToastId PHYSICS_PROBLEM = new SystemToast.SystemToastId();

    private ProblemToasts() {
    }

    /**
     * Goes through game.gui, so the game's gui must already exist when this is called.
     */
    public static ToastManager toastsOf(Minecraft game) {
        return game.gui.toastManager();
    }
}
