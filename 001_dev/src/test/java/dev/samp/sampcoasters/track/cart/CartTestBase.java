package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampphysics.api.ServerPod;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** One world per test class, and the hand moves that lay track and put carts on it. */
public abstract class CartTestBase {
    @TempDir
    public static Path dir;
    public static Launcher game;

    @BeforeAll
    static void open() {
        game = Launcher.start(dir.resolve("world"));
    }

    @AfterAll
    static void close() {
        game.stop();
    }

    public static ServerLevel level() {
        return game.player.level();
    }

    public static String use(BlockPos p, String face) {
        return game.run("use " + p.getX() + " " + p.getY() + " " + p.getZ() + " " + face);
    }

    public static void hold(Item item, int count) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
    }

    /** Two anchorpoints set by hand and joined with coaster track. */
    public static void track(BlockPos a, BlockPos b) {
        hold(SampCoasters.COASTER_ANCHORPOINT.get(), 2);
        use(a, "up");
        use(b, "up");
        hold(SampCoasters.COASTER_TRACK.get(), 64);
        use(a, "up");
        use(b, "up");
        game.tick(2);
    }

    /** The cart item used on an anchor, as a player does; returns what the click printed. */
    public static String cartOn(BlockPos anchor) {
        hold(SampCoasters.COASTER_CART.get(), 2);
        return use(anchor, "up");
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
