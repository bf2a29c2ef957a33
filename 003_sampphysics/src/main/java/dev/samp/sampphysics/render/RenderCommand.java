/*
 * Answers the typed chat command "/sampphysics render", optionally followed by a mode word, and
 * returns false for anything else so other handlers can take it. Two words report the stored mode
 * from RenderSettings and the frames RenderStats recorded in its 5-second window. Three words
 * switch the mode, store it to the settings file and clear the recorded frames, so the next report
 * covers only the new mode.
 */
package dev.samp.sampphysics.render;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code /sampphysics render}: changes how SampPhysics renders pods
 * in game and reports how many milliseconds per frame the pods cost right
 * now (the pod's own rendering plus the game building the pod blocks it
 * was handed,
 * measured by the engine, averaged over the last 5 seconds).
 */
public final class RenderCommand {

    private static final String ROOT = "sampphysics", WORD = "render";

    private RenderCommand() {}

    /** Did we answer it? */
    public static boolean answer(String typed) {
        // Trimming comes first so surrounding spaces give no empty word, and "+" splits on runs of
        // spaces: "/sampphysics  render mesh" gives the three words sampphysics, render, mesh.
        String[] words = typed.trim().replaceFirst("^/", "").split(" +");
        // Four or more words, such as "render mesh now", are not answered at all.
        if (words.length < 2 || words.length > 3) return false;
        if (!words[0].equals(ROOT) || !words[1].equals(WORD)) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player to reply to, the command still counts as answered, so nothing else
        // handles it.
        if (player == null) return true;

        if (words.length == 2) { status(player); return true; }

        // Only the mode word ignores case ("MESH" works), while the first two words must match
        // exactly.
        RenderMode wanted = switch (words[2].toLowerCase(Locale.ROOT)) {
            case "game" -> RenderMode.GAME;
            case "mesh" -> RenderMode.MESH;
            default -> null;
        };
        // An unknown mode word is still answered, with a red usage line, rather than passed on.
        if (wanted == null) {
            player.sendSystemMessage(Component.translatableWithFallback("sampphysics.render.usage",
                    "Use /sampphysics render game, /sampphysics render mesh, or"
                            + " /sampphysics render for the numbers.")
                    .withStyle(ChatFormatting.RED));
            return true;
        }
        RenderSettings.setMode(wanted);
        // Start the numbers fresh for the new mode.
        RenderStats.forget();
        player.sendSystemMessage(Component.translatableWithFallback("sampphysics.render.set",
                "Pods are rendered in %s mode now."
                        + " Wait 5 seconds, then type /sampphysics render for the numbers.", wanted.toString())
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    private static void status(LocalPlayer player) {
        RenderMode mode = RenderSettings.mode();
        RenderStats.Window seen = RenderStats.window(System.nanoTime());
        // With no frames in the window, the average would be meaningless, so only the mode is
        // reported.
        if (seen.frames() == 0) {
            player.sendSystemMessage(Component.translatableWithFallback("sampphysics.render.nothing",
                    "Render mode: %s. No pod was rendered in the last 5 seconds.",
                    mode.toString()).withStyle(ChatFormatting.YELLOW));
            return;
        }
        MutableComponent line = Component.translatableWithFallback("sampphysics.render.status",
                "Render mode: %s. Pods rendered: %s. Block sides handed to the game last"
                        + " frame: %s. Render time: %s ms per frame (average of the last 5"
                        + " seconds, %s frames).",
                mode.toString(), seen.podsLastFrame(), seen.sidesLastFrame(),
                String.format(Locale.ROOT, "%.3f", seen.millisPerFrame()), seen.frames());
        // Rebuilds are reported only in mesh mode.
        if (mode == RenderMode.MESH) {
            line.append(" ").append(Component.translatableWithFallback("sampphysics.render.rebuilds",
                    "Mesh rebuilds in the last 5 seconds: %s.", seen.builds()));
        }
        player.sendSystemMessage(line.withStyle(ChatFormatting.YELLOW));
        // The untimed explanation is chosen only in game mode when the game's block building was
        // never timed, and copy() gives a component that can take the grey style.
        player.sendSystemMessage((seen.gameTimed() || mode == RenderMode.MESH
                        ? Component.translatableWithFallback("sampphysics.render.how",
                        "The time is SampPhysics' own pod rendering plus the game building the pod"
                                + " blocks it is handed. Switch with /sampphysics render game or"
                                + " /sampphysics render mesh.")
                        : Component.translatableWithFallback("sampphysics.render.how_untimed",
                        "The time is SampPhysics' own pod rendering; the game's own building of the"
                                + " blocks could not be timed in this game. Switch with /sampphysics render"
                                + " game or /sampphysics render mesh."))
                .copy().withStyle(ChatFormatting.GRAY));
    }
}
