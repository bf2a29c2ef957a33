package dev.samp.sampcoasters.client.rivet;

import com.mojang.blaze3d.platform.InputConstants;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.PlayerCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Client-only visibility toggle for rivet models. Default: hidden unless
 * holding a rivet; the key toggles showing all rivets. */
@Environment(EnvType.CLIENT)
public final class RivetTransparency {
    /** Dedicated key-binding category. */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("sampcoasters", "main"));

    private static KeyMapping toggleKey;
    private static boolean revealed;

    private RivetTransparency() {
    }

    /** Register the toggle key binding. */
    public static void register() {
        // Registered with no default key, so the toggle does nothing until the player binds it.
        toggleKey = new KeyMapping("key.sampcoasters.toggle_rivet_visibility", InputConstants.UNKNOWN.getValue(), CATEGORY);
        KeyMappingHelper.registerKeyMapping(toggleKey);
    }

    /** Per-tick toggle handler. */
    public static void clientTick(Minecraft mc) {
        // Ticks before register() are no-ops.
        if (toggleKey == null) return;
        // Drains every queued press. Each press flips the mode and shows a message, so two presses
        // in one tick cancel out.
        while (toggleKey.consumeClick()) {
            revealed = !revealed;
            if (mc.player != null) {
                // The message key ends in "shown" or "hidden" to match the new mode.
                PlayerCompat.displayClientMessage(mc.player, Component.translatable("sampcoasters.rivet_visibility." + (revealed ? "shown" : "hidden")), true);
            }
        }
    }

    /** True iff rivet models should be hidden (default mode not revealed + player not holding a rivet). */
    public static boolean hidden(Minecraft mc) {
        // Revealed mode wins. With no player, nothing is hidden.
        if (revealed || mc.player == null) return false;
        Item rivet = SampCoasters.RIVET.get();
        // Hidden only when neither hand holds a rivet item.
        return !mc.player.getMainHandItem().is(rivet) && !mc.player.getOffhandItem().is(rivet);
    }
}
