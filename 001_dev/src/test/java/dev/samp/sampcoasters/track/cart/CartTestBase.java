package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampphysics.api.ServerPod;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.joml.Vector3d;

/** Carts put on track by hand, and where they are. */
public abstract class CartTestBase extends PodTestBase {
    /** The cart item used on an anchor; returns the cart it put there, once the client has it too. */
    public static ServerPod placeCart(BlockPos anchor) {
        cartOn(anchor);
        game.tick(2);
        return cartNear(anchor);
    }

    public static List<ServerPod> carts() {
        return CoasterCarts.loadedIn(level());
    }

    /** The cart nearest the anchor (within 3 blocks of it), or null. */
    public static ServerPod cartNear(BlockPos anchor) {
        ServerPod best = null;
        double bestSq = 9;
        for (ServerPod cart : carts()) {
            double sq = CoasterCartResolve.cartCenterWorld(cart).distanceSquared(anchor.getX() + 0.5, anchor.getY() + 1, anchor.getZ() + 0.5);
            if (sq < bestSq) {
                bestSq = sq;
                best = cart;
            }
        }
        return best;
    }

    /** The world cell that shows the cart's block, where a player clicks it. */
    public static BlockPos cell(ServerPod cart) {
        Vector3d c = CoasterCartResolve.cartCenterWorld(cart);
        return BlockPos.containing(c.x, c.y, c.z);
    }
}
