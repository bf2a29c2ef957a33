package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.client.cart.CoasterImmersion;
import dev.samp.sampcoasters.client.cart.CoasterRideView;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 34: a rider of a cart rolling down a slope gets the ride view and immersion each client tick. */
class RideTest extends PodTestBase {
    @Test
    void riderOfRollingCart() {
        track(new BlockPos(0, 67, 2), new BlockPos(0, 63, 14));
        cartOn(new BlockPos(0, 67, 2));
        game.tick(5);
        game.run("give sampcoasters:lap_bar_seat");
        game.run("use 0 68 3 up");
        game.player.getInventory().setSelectedSlot(8);
        game.run("use 0 69 3 up");
        game.tick(20);

        assertNotNull(CoasterRideView.seatPod(game.localPlayer), "the client sees the seat's pod");
        assertTrue(CoasterImmersion.riding());
        Vec3 v = CoasterImmersion.rideVelocity();
        assertTrue(v.z > 1 && v.y < 0 && v.length() < 16, "rolls down the track, blocks a second: " + v);
        assertTrue(CoasterDiag.recent().stream().noneMatch(line -> line.contains("Ride")), CoasterDiag.recent()::toString);
    }
}
