/*
 * Tests of carts moving on track under the kinematic drive, and of what collides with a standing
 * cart. CartTestBase's track() and placeCart() lay a span and put a cart on it. The cart's centre,
 * read through CoasterCartResolve, is checked against the nearest point on the path graph and the
 * track frame there. The second test hooks PodEvents.onCollision to let a walker through on
 * demand, then seats the player on the cart.
 */
package dev.samp.sampcoasters.track.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.content.contraptions.actors.seat.SeatEntity;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** With physics off, the kinematic drive moves carts along the path graph every step; what walks into a cart stops at it. */
class CartMotionTest extends CartTestBase {
    @Test
    void aCartRollsDownTheCurveEveryTickAndLeansWithIt() {
        // The span drops 5 blocks over 14 along z, so the cart has a slope to roll down.
        track(new BlockPos(0, 68, 2), new BlockPos(0, 63, 16));
        ServerPod cart = placeCart(new BlockPos(0, 68, 2));
        Vector3d last = CoasterCartResolve.cartCenterWorld(cart);
        // Four samples, each taken after 5 ticks, so each checks fresh movement.
        for (int i = 0; i < 4; i++) {
            game.run("tick 5");
            Vector3d at = CoasterCartResolve.cartCenterWorld(cart);
            // Finds the nearest point on the path graph within 4 blocks of the cart's centre.
            var hit = CoasterPathTrackFrame.nearestGraphHit(level(), CoasterPathGraphManager.get(level()), new Vec3(at.x, at.y, at.z), 4);
            // The cart's body up axis, the world up vector turned by its pose rotation.
            Vector3d up = cart.pose().rotation().transform(new Vector3d(0, 1, 0));
            Vec3 railUp = CoasterPathTrackFrame.trackBasisAtHit(level(), hit).up();
            // downhill a little further every step, riding 5/16 above the rail and tilted as the rail is
            assertTrue(at.z > last.z + 0.1 && at.y < last.y, last + " -> " + at);
            assertEquals(0.3125, hit.point().distanceTo(new Vec3(at.x, at.y, at.z)), 0.05);
            // A dot product above 0.999 means the cart's up lies along the rail's up. up.y below
            // 0.99 shows the cart is really tilted and not level.
            assertTrue(up.dot(railUp.x, railUp.y, railUp.z) > 0.999 && up.y < 0.99, up + " vs " + railUp);
            last = at;
        }
    }

    @Test
    void aWalkerStopsAtAStandingCartUnlessTheModLetsItThroughAndItsRiderStaysSeated() {
        track(new BlockPos(20, 63, 2), new BlockPos(20, 63, 8));
        ServerPod cart = placeCart(new BlockPos(20, 63, 2));
        Vector3d middle = CoasterCartResolve.cartCenterWorld(cart);
        // An array so the collision handler's lambda can read a flag the loop changes later.
        boolean[] through = {false};
        // The handler answers true only while the flag is set and only for this cart, letting the
        // walker through.
        PodEvents.onCollision((entity, pod) -> through[0] && pod == cart);
        for (boolean passes : new boolean[] {false, true}) {
            through[0] = passes;
            // Starts 3 blocks short of the cart's middle, 0.3 lower than its centre.
            game.player.teleportTo(middle.x, middle.y - 0.3, middle.z - 3);
            // Twenty steps of 0.25 cover 5 blocks, enough to pass the middle if nothing stops the
            // player.
            for (int i = 0; i < 20; i++) game.player.move(MoverType.SELF, new Vec3(0, 0, 0.25));
            // stopped by the cart's block, half its own width short of the middle at least; or let through
            assertEquals(passes, game.player.getZ() > middle.z, "walked to " + game.player.position());
            assertTrue(game.player.getZ() > middle.z - 2.5);
        }
        // Turns pass-through off again; the handler itself stays registered.
        through[0] = false;

        hold(SampSeats.LAP_BAR_SEAT_ITEM.get(), 1);
        // Puts a lap-bar seat on top of the cart's cell, then clicks the seat with an empty hand
        // to sit.
        use(cell(cart), "up");
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(cell(cart).above(), "up");
        game.tick(20);
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        assertTrue(game.player.position().distanceTo(new Vec3(middle.x, middle.y, middle.z)) < 2, game.player.position().toString());
        game.player.teleportTo(0.5, 64, 0.5);
    }
}

