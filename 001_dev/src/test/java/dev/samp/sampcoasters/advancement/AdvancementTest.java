package dev.samp.sampcoasters.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class AdvancementTest extends PodTestBase {
    @Test
    void sittingInACartStartsARide() {
        // A cart pod with a seat on it; the player sits down with an empty hand.
        level().setBlock(new BlockPos(3, 65, 2), SampSeats.LAP_BAR_SEAT.get().defaultBlockState(), 3);
        level().setBlock(new BlockPos(3, 64, 2), SampCoastersBlocks.COASTER_CART_BLOCK.get().defaultBlockState(), 3);
        pod(new BlockPos(3, 64, 2), new BlockPos(3, 65, 2));
        assertFalse(done("ride_started"));
        run("use 3 65 2 up");
        assertTrue(game.player.isPassenger(), "seated");
        run("tick 1");
        assertTrue(done("ride_started"));
        game.player.stopRiding();
        run("tick 20"); // off the seat, back in the world
    }

    @Test
    void eventsGrantTheShippedAdvancementsByNameKeyAndLevel() {
        long loaded = game.server.getAdvancements().getAllAdvancements().stream().filter(a -> a.id().getNamespace().equals("sampcoasters")).count();
        assertEquals(30, loaded, "every shipped advancement loads");

        SampAdvancements.award(game.player, "top_speed", 19.9);
        assertFalse(done("top_speed"));
        SampAdvancements.award(game.player, "top_speed", 20);
        assertTrue(done("top_speed"));
        SampAdvancements.award(game.player, "powered", "BOOST");
        assertFalse(done("powered"));
        SampAdvancements.award(game.player, "powered", "LAUNCH");
        assertTrue(done("powered"));

        // Queued by the drive: a sensor a cart passes near the player, and full throttle; granted on the next tick.
        ServerPod cart = pod(new BlockPos(-4, 64, -4));
        SampRideTracker.notePowered(cart, AnchorMode.SENSOR);
        SampRideTracker.noteFullThrottle(game.player.getUUID());
        assertFalse(done("sensor_tripped") || done("full_throttle"));
        run("tick 1");
        assertTrue(done("sensor_tripped") && done("full_throttle"));
    }
}
