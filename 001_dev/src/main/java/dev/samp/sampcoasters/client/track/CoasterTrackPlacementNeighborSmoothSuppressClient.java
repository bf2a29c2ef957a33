package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.track.CoasterTrackItem;
import dev.samp.sampcoasters.track.CoasterTrackPlacementNeighborSmoothSuppressPayload;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Holding <strong>Left Alt or Right Alt</strong> while coaster track is in hand (main or off) suppresses neighbor
 * smoothing; the state is synced to the server via {@link CoasterTrackPlacementNeighborSmoothSuppressPayload}
 * whenever it changes.
 */
@Environment(EnvType.CLIENT)
public final class CoasterTrackPlacementNeighborSmoothSuppressClient {
    private CoasterTrackPlacementNeighborSmoothSuppressClient() {
    }

    /**
     * Starts false, so nothing is sent until suppression first turns on.
     */
    private static boolean lastSentSuppress;

    /** True when either Alt key is down. */
    public static boolean isSuppressNeighborSmoothing() {
        long window = Minecraft.getInstance().getWindow().handle();
        // Reads live key state from GLFW each call, so it reflects the keys even when no key event
        // arrived.
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }

    public static void clientTick(Minecraft mc) {
        if (mc.player == null) {
            // Without a player or with no coaster track in hand, suppression is switched off so it
            // is not left on for the server.
            syncSuppress(false);
        } else if (!tracksPlacementContext(mc)) {
            syncSuppress(false);
        } else {
            syncSuppress(isSuppressNeighborSmoothing());
        }
    }

    private static boolean tracksPlacementContext(Minecraft mc) {
        ItemStack main = mc.player.getMainHandItem();
        if (main.getItem() instanceof CoasterTrackItem) {
            return true;
        }
        ItemStack off = mc.player.getOffhandItem();
        return off.getItem() instanceof CoasterTrackItem;
    }

    /** Sends the suppress state only when it differs from the last one sent. */
    private static void syncSuppress(boolean suppress) {
        // Skipping unchanged states keeps the per-tick call from sending a packet every tick.
        if (suppress == lastSentSuppress) {
            return;
        }
        lastSentSuppress = suppress;
        PacketSend.sendToServer(new CoasterTrackPlacementNeighborSmoothSuppressPayload(suppress));
    }
}
