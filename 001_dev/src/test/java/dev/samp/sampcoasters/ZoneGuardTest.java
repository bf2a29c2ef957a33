package dev.samp.sampcoasters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ZoneGuardTest extends PodTestBase {
    @Test
    void playersOnFootAreMovedOutOfPodZones() {
        ServerPod pod = pod(new BlockPos(4, 64, -6));
        BlockPos c = pod.zone().center();
        // Fallen into the zone, one block over the pod's block: within a second, back over the block in the world.
        game.player.setPos(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5);
        run("tick 20");
        assertNull(Pods.at(level(), game.player.position()));
        assertEquals(0, game.player.position().distanceTo(new Vec3(4.5, 65, -5.5)), 1e-6);

        // Teleported there by the game's command: put at once over the block in the world (hooks/ride/TeleportGuard).
        run("/tp 0 64 0");
        assertEquals("Teleported Player to 4.500000, 65.000000, -5.500000\n", run("/tp " + c.getX() + " " + (c.getY() + 1) + " " + c.getZ()));
        assertEquals(0, game.player.position().distanceTo(new Vec3(4.5, 65, -5.5)), 1e-6);

        // A rider in a seat on a pod (the seat in the zone) shows where the pod shows the seat, and stays seated.
        level().setBlock(new BlockPos(-4, 64, -6), SampSeats.LAP_BAR_SEAT.get().defaultBlockState(), 3);
        pod(new BlockPos(-4, 64, -6));
        use(new BlockPos(-4, 64, -6), "up");
        assertTrue(game.player.isPassenger());
        run("tick 20");
        assertTrue(game.player.isPassenger());
        assertNull(Pods.at(level(), game.player.position()));
        assertTrue(game.player.position().distanceTo(new Vec3(-3.5, 64, -5.5)) < 1, game.player.position().toString());
    }
}
