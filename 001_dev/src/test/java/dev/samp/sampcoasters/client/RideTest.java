package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.client.cart.CoasterImmersion;
import dev.samp.sampcoasters.client.cart.CoasterRideView;
import java.nio.file.Path;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Job 34: a rider of a cart rolling down a slope gets the ride view and immersion each client tick. */
class RideTest {
    @TempDir
    Path dir;

    @Test
    void riderOfRollingCart() {
        Launcher game = Launcher.start(dir.resolve("world"));
        game.run("give sampcoasters:coaster_anchorpoint 2");
        game.run("use 0 67 2 up");
        game.run("use 0 63 14 up");
        game.run("give sampcoasters:coaster_track 64");
        game.run("use 0 67 2 up");
        game.run("use 0 63 14 up");
        game.tick(2);
        game.run("give sampcoasters:coaster_cart");
        game.run("use 0 67 2 up");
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
        game.stop();
    }
}
