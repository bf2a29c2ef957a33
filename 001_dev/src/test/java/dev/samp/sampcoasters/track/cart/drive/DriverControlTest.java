/*
 * Tests that a lever turns driving on and off for a whole coupled train, and that a rider's
 * throttle speeds a cart only while driving is on. The test couples two carts and seats the player
 * on one of them. It places the lever on the other cart, then compares one drive step at a set
 * speed with the lever on and with it off. Messages are read from game.run output.
 */
package dev.samp.sampcoasters.track.cart.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.content.contraptions.actors.seat.SeatEntity;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.track.cart.CartTestBase;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The lever toggles driving for a whole train; a rider's throttle drives the cart only while it is on. */
class DriverControlTest extends CartTestBase {
    /**
     * Sends throttle value 1 as the client does, waits three ticks and returns the game's output
     * so the caller can look for the server's reply.
     */
    static String throttle() {
        PacketSend.sendToServer(new CoasterCartDriverControl.ThrottlePayload((byte) 1));
        game.tick(3);
        return game.run("");
    }

    @Test
    void aLeverTogglesTheTrainAndTheRidersThrottleNeedsIt() {
        track(new BlockPos(0, 63, 2), new BlockPos(0, 63, 8));
        ServerPod a = placeCart(new BlockPos(0, 63, 2)), b = placeCart(new BlockPos(0, 63, 8));
        hold(Items.IRON_CHAIN, 1);
        use(cell(a), "up");
        use(cell(b), "up");
        hold(SampSeats.LAP_BAR_SEAT_ITEM.get(), 1);
        use(cell(a), "up");
        game.tick(10);
        hold(Items.LEVER, 1);
        // The lever is placed on b, yet the next lines show driving enabled on both carts.
        use(cell(b), "up");
        game.tick(3);
        assertTrue(game.run("").contains("Driving a train of 2 carts"));
        assertTrue(CoasterCartDriverControl.isDriveEnabled(a) && CoasterCartDriverControl.isDriveEnabled(b));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand, a click on the block above the cart's cell mounts the seat.
        use(cell(a).above(), "up");
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        throttle();
        // the throttle speeds the cart up by 7 b/s² over the drive step; near the top speed that is full throttle
        assertEquals(17.6 + 7 * 0.05, drive(a, edges().getFirst(), 0.5, 17.6).length(), 1e-9);
        game.tick(1);
        assertTrue(done("full_throttle"));
        game.player.stopRiding();
        game.player.teleportTo(0.5, 64, 0.5);
        game.tick(10);
        hold(Items.LEVER, 1);
        use(cell(a), "north");
        game.tick(3);
        assertTrue(game.run("").contains("Stopped driving a train of 2 carts"));
        assertFalse(CoasterCartDriverControl.isDriveEnabled(a) || CoasterCartDriverControl.isDriveEnabled(b));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(cell(a).above(), "up");
        assertTrue(throttle().contains("Driving is off for this train"));
        // With driving off, the step leaves a speed of 10 unchanged.
        assertEquals(10, drive(a, edges().getFirst(), 0.5, 10).length(), 1e-9);
    }
}
