package dev.samp.sampphysics.render;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Tells the player once that an older SampCoasters renders the pods itself the old way.
 */
final class OlderCoastersNotice {

    private static String version;
    private static boolean told;

    private OlderCoastersNotice() {
    }

    /** Remembers the version and raises the notice on joining a server. */
    static void waitFor(String coastersVersion) {
        version = coastersVersion;
        // Each call adds another join listener. tell() runs on the client thread, and the static
        // flag keeps the message to once per game run.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
            client.execute(OlderCoastersNotice::tell));
    }

    /** Chat messages need a player to land in. */
    private static void tell() {
        LocalPlayer player = Minecraft.getInstance().player;
        // A join without a player yet says nothing and leaves told false, so a later join tries
        // again.
        if (told || player == null) {
            return;
        }
        told = true;
        player.sendSystemMessage(Component.translatableWithFallback(
                "sampphysics.render.older_coasters",
                "SampCoasters %s renders the pods itself the old way, so pods can look dark "
                    + "and their middle block can look too bright or lose its colour. Update "
                    + "SampCoasters to 1.4.0 or later to fix this.", version)
            .withStyle(ChatFormatting.YELLOW));
    }
}
