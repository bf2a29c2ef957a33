package dev.samp.sampcoasters;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side input state used to gate pick interactions.
 */
public final class PickInteractionGates {
    /**
     * Written by clientTick on each client tick and read elsewhere, so it reflects the key state
     * as of the last tick.
     */
    public static boolean destroyKeyDown;

    private PickInteractionGates() {
    }

    /** Whether the attack (destroy) key is currently held. */
    public static boolean isDestroyInputDown(@Nullable Minecraft mc) {
        // A missing client or options object reads as "not pressed" rather than throwing.
        return mc != null && mc.options != null && mc.options.keyAttack.isDown();
    }

    /** Refreshes {@link #destroyKeyDown} once per client tick. */
    public static void clientTick(Minecraft mc) {
        destroyKeyDown = isDestroyInputDown(mc);
    }
}
