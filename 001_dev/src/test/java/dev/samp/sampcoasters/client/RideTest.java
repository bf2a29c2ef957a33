package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.client.cart.CoasterImmersion;
import dev.samp.sampcoasters.client.cart.CoasterRideView;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.track.cart.CartTestBase;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A rider of a cart rolling down a slope gets the ride view, the camera at the seat's eye and immersion each client tick. */
class RideTest extends CartTestBase {
    @Test
    void riderOfRollingCart() {
        track(new BlockPos(0, 67, 2), new BlockPos(0, 63, 14));
        ServerPod cart = placeCart(new BlockPos(0, 67, 2));
        game.tick(3);
        // looking down onto the cart, whose top tilts with the slope
        game.player.teleportTo(0.5, cell(cart).getY() + 2, cell(cart).getZ() - 0.5);
        hold(SampSeats.LAP_BAR_SEAT_ITEM.get(), 1);
        use(cell(cart), "up");
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(cell(cart).above(), "up");
        game.tick(20);

        assertNotNull(CoasterRideView.seatPod(game.localPlayer), "the client sees the seat's pod");
        assertTrue(CoasterImmersion.riding());
        // the frame's camera stands where the rider is drawn: at the seat's eye, not the entity's own
        Vec3 eye = CoasterRideView.seatEye(game.localPlayer, 1, game.localPlayer.getEyeHeight());
        assertEquals(0, Minecraft.getInstance().gameRenderer.mainCamera().position().distanceTo(eye), 0.1);
        Vec3 v = CoasterImmersion.rideVelocity();
        assertTrue(v.z > 1 && v.y < 0 && v.length() < 16, "rolls down the track, blocks a second: " + v);
        assertTrue(CoasterDiag.recent().stream().noneMatch(line -> line.contains("Ride")), CoasterDiag.recent()::toString);
    }
}
