/*
 * Tests of the cart item. On a joined anchor it puts one cart on the track. From the client's
 * mid-track payload it places a cart only within reach. On a pod it turns the pod into a cart
 * once. On an existing cart it starts or clears a link selection. Carts are found through carts(),
 * cartNear() and CoasterCartResolve, and held item counts show when an item is used.
 */
package dev.samp.sampcoasters.track.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.item.CoasterCartItem;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Putting carts on track and on pods, and the cart-link selection. */
class CartPlacementTest extends CartTestBase {
    @Test
    void theCartItemOnAJoinedAnchorPutsOneCartOnTheTrack() {
        track(new BlockPos(0, 63, 2), new BlockPos(0, 63, 8));
        int before = carts().size();
        // The click's reported result is CONSUME, and exactly one cart is added.
        assertTrue(cartOn(new BlockPos(0, 63, 2)).contains("CONSUME"));
        assertEquals(before + 1, carts().size());
        assertEquals(1, game.player.getMainHandItem().getCount());
        ServerPod cart = cartNear(new BlockPos(0, 63, 2));
        Vector3d c = CoasterCartResolve.cartCenterWorld(cart);
        // The cart's centre is on the x 0.5 centre line, between 63.75 and 64.75 in height, and
        // inside the z 2 to 8 span.
        assertTrue(Math.abs(c.x - 0.5) < 0.01 && c.y > 63.75 && c.y < 64.75 && c.z > 2 && c.z < 8, c.toString());
        // the cell that shows the cart's block and the cart block's own zone cell both resolve to the cart
        assertSame(cart, CoasterCartResolve.findCartPodAt(level(), cell(cart)));
        assertSame(cart, CoasterCartResolve.findCartPodAt(level(), CoasterCartTrackSnap.representativeBearingZonePos(cart)));
    }

    @Test
    void midTrackPlacementFromTheClientsPayloadWithinReach() {
        track(new BlockPos(0, 63, 30), new BlockPos(0, 63, 40));
        int before = carts().size();
        // Two items, one per attempt; only the attempt within reach uses one, which leaves the
        // single item checked later.
        hold(SampCoasters.COASTER_CART.get(), 2);
        for (double standZ : new double[] {20.5, 33.5}) {
            game.player.setPos(0.5, 64, standZ);
            // Looks from the player's eyes to a point in the middle of the span at z 35.5.
            Vec3 look = new Vec3(0.5, 64.2, 35.5).subtract(game.player.getEyePosition()).normalize();
            PacketSend.sendToServer(new CoasterCartMidTrackPlacePayload(new BlockPos(0, 64, 35), look, InteractionHand.MAIN_HAND, false));
            game.tick(3);
            // out of reach from z 20.5: nothing; from 33.5 one cart on the span, one item used
            assertEquals(standZ > 30 ? before + 1 : before, carts().size());
        }
        // Puts the player back at the origin after the reach attempts.
        game.player.setPos(0.5, 64, 0.5);
        assertEquals(1, game.player.getMainHandItem().getCount());
        assertNotNull(cartNear(new BlockPos(0, 63, 35)));
    }

    @Test
    void podsBecomeCartsOnceAndOtherBlocksRefuse() {
        BlockPos stone = new BlockPos(20, 63, 20), plank = new BlockPos(24, 63, 20);
        level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        hold(SampCoasters.COASTER_CART.get(), 3);
        // A plain stone block refuses the cart with a message naming what carts may go on.
        assertTrue(use(stone, "up").contains("Carts go on coaster track or a pod"));
        ServerPod pod = pod(plank);
        assertFalse(CoasterCartResolve.isCartPod(pod));
        // Clicking the pod's top turns it into a cart and uses one of the three items.
        use(plank, "up");
        assertTrue(CoasterCartResolve.isCartPod(pod));
        assertEquals(2, game.player.getMainHandItem().getCount());
        // the cart block now sits on the plank: the plank's side is clicked
        assertTrue(use(plank, "north").contains("This pod is already a cart"));
        // The refused second conversion uses no item.
        assertEquals(2, game.player.getMainHandItem().getCount());
    }

    @Test
    void aSelectedCartLinksToTheNextOnePlacedAndSneakingClears() {
        track(new BlockPos(10, 63, 2), new BlockPos(10, 63, 8));
        ServerPod cart = placeCart(new BlockPos(10, 63, 2));
        hold(SampCoasters.COASTER_CART.get(), 2);
        // Clicking an existing cart stores its id on the held stack as the link target.
        assertTrue(use(cell(cart), "up").contains("Cart selected for linking"));
        assertEquals(cart.id(), CoasterCartLinkSelection.readLinkTarget(game.player.getMainHandItem()));
        // Placing the next cart at the span's other end links it to the selected cart and clears
        // the selection.
        use(new BlockPos(10, 63, 8), "up");
        assertTrue(CoasterCartTrainLinkData.hasLink(cart, cartNear(new BlockPos(10, 63, 8)).id()));
        assertFalse(CoasterCartItem.hasLinkSelection(game.player.getMainHandItem()));
        // Selects the cart again, so the sneaking click below has a selection to clear.
        use(cell(cart), "up");
        game.player.setShiftKeyDown(true);
        assertTrue(use(cell(cart), "up").contains("Link selection cleared"));
        game.player.setShiftKeyDown(false);
        assertFalse(CoasterCartItem.hasLinkSelection(game.player.getMainHandItem()));
        // Only the second cart's placement used an item; the selection clicks used none.
        assertEquals(1, game.player.getMainHandItem().getCount());
    }
}
