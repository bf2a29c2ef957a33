package dev.samp.sampphysics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

import org.joml.Vector3dc;

/**
 * Toasts about pod problems, on the game's thread.
 */
public final class PodToasts {
    private PodToasts() {
    }

    /** A toast titled by the key with the block where it happened, and a line under it. */
    public static void show(final Minecraft game, final SystemToast.SystemToastId id, final String titleKey, final Vector3dc where, final String lineKey) {
        final Component title = Component.translatable(titleKey, (int) Math.floor(where.x()), (int) Math.floor(where.y()), (int) Math.floor(where.z()));
        game.execute(() -> SystemToast.addOrUpdate(ProblemToasts.toastsOf(game), id, title, Component.translatable(lineKey)));
    }
}
