/*
 * Sends the riding player's throttle to the server once per client tick as -1, 0 or 1 from the
 * forward and back keys. A value is sent when it changes, and a held non-zero value is sent again
 * every fifth tick. A separate lever click on a cart sends a toggle packet, followed by a 10-tick
 * cooldown.
 */
package dev.samp.sampcoasters.client.cart;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.cart.drive.CoasterCartDriverControl;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;

public final class CoasterCartDriveClient {

    /**
     * Last throttle sent; 0 means no drive request is active.
     */
    private static int lastSent = 0;

    private static int resendIn = 0;

    private static int toggleCooldown = 0;

    private CoasterCartDriveClient() {
    }

    public static void clientTick(Minecraft mc) {
        // With no player or level, nothing is sent and lastSent is reset so the next throttle
        // counts as a change.
        if (mc.player == null || mc.level == null) {

            lastSent = 0;
            return;
        }
        if (toggleCooldown > 0) {
            toggleCooldown--;
        }
        try {
            tickThrottle(mc);
        } catch (Throwable diagErr) {
            CoasterDiag.log("[COASTER] CoasterCartDriveClient failed", diagErr);
        }
    }

    private static void tickThrottle(Minecraft mc) {
        Pod vehicle = mc.player.getVehicle() == null ? null : Pods.at(mc.player.getVehicle());
        // Not riding a cart, or a screen is open: a zero throttle is sent once, then nothing until
        // driving resumes.
        if (vehicle == null || !CoasterCartResolve.isCartPod(vehicle) || McClientCompat.screen(mc) != null) {
            if (lastSent != 0) {
                send(0);
            }
            return;
        }
        boolean fwd = mc.options.keyUp.isDown();
        boolean back = mc.options.keyDown.isDown();
        // Both keys or neither give 0; forward alone gives 1 and back alone gives -1.
        int throttle = (fwd == back) ? 0 : (fwd ? 1 : -1);

        if (throttle != lastSent) {
            send(throttle);
        } else if (throttle != 0 && --resendIn <= 0) {
            send(throttle);
        }
    }

    private static void send(int throttle) {
        PacketSend.sendToServer(new CoasterCartDriverControl.ThrottlePayload((byte) throttle));
        lastSent = throttle;
        resendIn = 5;
    }

    /**
     * Returns true only when a toggle packet was sent, which needs a lever in the main hand, no
     * vehicle, no cooldown and a looked-at block that belongs to a cart.
     */
    public static boolean tryToggle(Minecraft mc) {
        if (mc.player == null || mc.level == null || toggleCooldown > 0 || mc.player.isPassenger()) {
            return false;
        }
        if (!mc.player.getMainHandItem().is(Items.LEVER)) {
            return false;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit)) {
            return false;
        }
        if (CoasterCartResolve.findCartPodAt(mc.level, hit.getBlockPos()) == null) {
            return false;
        }
        PacketSend.sendToServer(new CoasterCartDriverControl.TogglePayload(hit.getBlockPos()));
        McCompat.swing(mc.player, InteractionHand.MAIN_HAND);
        toggleCooldown = 10;
        return true;
    }
}
