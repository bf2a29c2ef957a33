/*
 * Tests that a cart's remove payload takes the cart away, and that a cart keeps only one cart
 * block. Each test lays track, places carts with the inherited helpers and then acts as the player
 * would. Removal is checked three ways: on the pod, by looking the cart up by id, and by counting
 * dropped cart items. The distance and creative-mode cases show when removal is refused and when
 * nothing drops.
 */
package dev.samp.sampcoasters.track.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Removing carts (the client's remove payload); cart ids and one cart block per cart. */
class CartRemovalTest extends CartTestBase {
    /**
     * Sums stack counts, not entities, of cart items lying in the box around the origin inflated
     * by 64, which spans -64 to 65 on each axis and covers every cart placed here.
     */
    static int droppedCarts() {
        return level().getEntitiesOfClass(ItemEntity.class, new AABB(BlockPos.ZERO).inflate(64)).stream()
            .filter(e -> e.getItem().is(SampCoasters.COASTER_CART.get())).mapToInt(e -> e.getItem().getCount()).sum();
    }

    /** A left click on the cart, once the client has it: the client's attack sends the remove payload. */
    static void remove(ServerPod cart) {
        // The ten ticks let the client show the cart before it is attacked, and the three ticks
        // after let the server handle the payload before the asserts run.
        game.tick(10);
        BlockPos at = cell(cart);
        // A centre at (0.5, 64.2, 2.5) floors to the cell "attack 0 64 2".
        game.run("attack " + at.getX() + " " + at.getY() + " " + at.getZ());
        game.tick(3);
    }

    @Test
    void theRemovePayloadTakesTheCartAwayAndDropsItsItemOutsideCreative() {
        track(new BlockPos(0, 63, 2), new BlockPos(0, 63, 8));
        ServerPod near = placeCart(new BlockPos(0, 63, 2)), far = placeCart(new BlockPos(0, 63, 8));
        assertSame(near, CoasterCartResolve.findCartById(level(), near.id()));
        remove(near);
        assertTrue(near.isRemoved());
        assertNull(CoasterCartResolve.findCartById(level(), near.id()));
        assertEquals(1, droppedCarts());
        // beyond 8 blocks nothing happens; in creative nothing drops (the payload as the client sends it)
        game.player.setPos(0.5, 64, 20.5);
        remove(far);
        assertFalse(far.isRemoved());
        game.player.setPos(0.5, 64, 5.5);
        game.player.setGameMode(GameType.CREATIVE);
        // The payload is sent directly, naming the cart by its representative bearing position,
        // after the player moves within reach at z 5.5.
        PacketSend.sendToServer(new CoasterCartRemovePayload(CoasterCartTrackSnap.representativeBearingZonePos(far)));
        game.tick(3);
        game.player.setGameMode(GameType.SURVIVAL);
        game.player.setPos(0.5, 64, 0.5);
        assertTrue(far.isRemoved());
        // The count is still one, so the creative removal dropped no item.
        assertEquals(1, droppedCarts());
    }

    @Test
    void aSecondCartBlockInACartBreaksOnTheNextStep() {
        track(new BlockPos(10, 63, 2), new BlockPos(10, 63, 8));
        ServerPod cart = placeCart(new BlockPos(10, 63, 2));
        BlockPos kept = CoasterCartTrackSnap.representativeBearingZonePos(cart);
        // The extra block goes one above the kept bearing, in zone-local coordinates relative to
        // the zone's centre.
        cart.zone().localBlocks().setBlock(kept.subtract(cart.zone().center()).above(),
            SampCoastersBlocks.COASTER_CART_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(2, CoasterCartZoneScan.scanBearingCells(cart.zone(), SampCoastersBlocks.COASTER_CART_BLOCK.get()).bearingCount());
        game.tick(1);
        // After one step the extra block is gone, and the next line shows that the original
        // bearing is the one that stayed.
        assertEquals(1, CoasterCartZoneScan.scanBearingCells(cart.zone(), SampCoastersBlocks.COASTER_CART_BLOCK.get()).bearingCount());
        assertEquals(kept, CoasterCartTrackSnap.representativeBearingZonePos(cart));
    }
}
