package dev.samp.sampcoasters.track.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Job 16: with physics off, the kinematic drive moves carts along the path graph every step. */
class CartMotionTest extends CartTestBase {
    @Test
    void aCartRollsDownTheCurveEveryTickAndLeansWithIt() {
        track(new BlockPos(0, 68, 2), new BlockPos(0, 63, 16));
        ServerPod cart = placeCart(new BlockPos(0, 68, 2));
        Vector3d last = CoasterCartResolve.cartCenterWorld(cart);
        for (int i = 0; i < 4; i++) {
            game.run("tick 5");
            Vector3d at = CoasterCartResolve.cartCenterWorld(cart);
            var hit = CoasterPathTrackFrame.nearestGraphHit(level(), CoasterPathGraphManager.get(level()), new Vec3(at.x, at.y, at.z), 4);
            Vector3d up = cart.pose().rotation().transform(new Vector3d(0, 1, 0));
            Vec3 railUp = CoasterPathTrackFrame.trackBasisAtHit(level(), hit).up();
            // downhill a little further every step, riding 5/16 above the rail and tilted as the rail is
            assertTrue(at.z > last.z + 0.1 && at.y < last.y, last + " -> " + at);
            assertEquals(0.3125, hit.point().distanceTo(new Vec3(at.x, at.y, at.z)), 0.05);
            assertTrue(up.dot(railUp.x, railUp.y, railUp.z) > 0.999 && up.y < 0.99, up + " vs " + railUp);
            last = at;
        }
    }
}
