/*
 * Tests coupling carts into a train: a chain click selects one cart and a second click couples it
 * to another, a wrench steps the link distance, and shears cut every link. Server link records are
 * read through the distance helper, and the client's view is read through clientSeesLink. Other
 * tests check that links survive a restart and are resent when the player joins or changes
 * dimension. Carts beyond the coupler's reach stay apart, and holding Alt with a chain sets a flag
 * on the server.
 */
package dev.samp.sampcoasters.track.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.zurrtum.create.AllItems;
import dev.samp.sampcoasters.client.cart.CoasterCartTrainLinkClientState;
import dev.samp.sampphysics.api.ServerPod;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

/** Coupling carts into a train, its distance, unlinking, and the link data's save and sync. */
class TrainLinkTest extends CartTestBase {
    /**
     * Reads only the client's link state, so it shows what was synced and not what the server
     * holds.
     */
    static boolean clientSeesLink(ServerPod a, ServerPod b) {
        return CoasterCartTrainLinkClientState.hasLinkBetween(Level.OVERWORLD, a.id(), b.id());
    }

    /**
     * Takes the first record on a whose partner is b; orElseThrow fails the test when there is no
     * such link.
     */
    static double distance(ServerPod a, UUID b) {
        return CoasterCartTrainLinkData.readAll(a).stream().filter(r -> r.partnerId().equals(b)).findFirst().orElseThrow().centerDistance();
    }

    @Test
    void chainCouplesTwoCartsWrenchStepsTheLinkShearsCutIt() {
        track(new BlockPos(0, 63, 2), new BlockPos(0, 63, 6));
        ServerPod a = placeCart(new BlockPos(0, 63, 2)), b = placeCart(new BlockPos(0, 63, 6));
        hold(Items.IRON_CHAIN, 4);
        assertTrue(use(cell(a), "up").contains("Cart selected for coupling"));
        assertTrue(use(cell(b), "up").contains("Carts coupled"));
        // The stack holds four before and after coupling.
        assertEquals(4, game.player.getMainHandItem().getCount());
        game.tick(2);
        // The link is stored on both carts, each naming the other.
        assertTrue(CoasterCartTrainLinkData.hasLink(a, b.id()) && CoasterCartTrainLinkData.hasLink(b, a.id()));
        assertTrue(clientSeesLink(a, b));
        // a wrench click selects the cart; the next puts its link on the half-block grid or steps it half a block
        // longer, at most 6, once per click
        double was = distance(a, b.id());
        hold(AllItems.WRENCH, 1);
        use(cell(a), "up");
        use(cell(a), "up");
        game.tick(3);
        double now = distance(a, b.id());
        // With was 3.7 the expected value is 4.0, with 4.0 it is 4.5, and with 5.8 it is capped at
        // 6.
        assertEquals(Math.min(6, Math.ceil(was * 2) / 2 == was ? was + 0.5 : Math.ceil(was * 2) / 2), now, 1e-9);
        // Both ends must hold the same distance after the step.
        assertEquals(now, distance(b, a.id()), 1e-9);
        hold(Items.SHEARS, 1);
        assertTrue(use(cell(b), "up").contains("Cart links cut"));
        game.tick(2);
        assertTrue(CoasterCartTrainLinkData.readAll(a).isEmpty() && CoasterCartTrainLinkData.readAll(b).isEmpty());
        assertFalse(clientSeesLink(a, b));
    }

    @Test
    void linksAreSavedWithTheWorldAndSentOnJoinAndDimensionChange() {
        track(new BlockPos(20, 63, 2), new BlockPos(20, 63, 8));
        ServerPod a = placeCart(new BlockPos(20, 63, 2)), b = placeCart(new BlockPos(20, 63, 8));
        hold(Items.IRON_CHAIN, 1);
        use(cell(a), "up");
        use(cell(b), "up");
        UUID ida = a.id(), idb = b.id();
        double d = distance(a, idb);
        game.stop();
        // The client state is cleared before the restart so that seeing the link afterwards proves
        // it was sent again on join.
        CoasterCartTrainLinkClientState.clearAll();
        game = Launcher.start(dir.resolve("world"));
        game.tick(3);
        // The carts are looked up again by their ids, because the old pod objects belong to the
        // stopped game.
        a = CoasterCartResolve.findCartById(level(), ida);
        b = CoasterCartResolve.findCartById(level(), idb);
        assertEquals(d, distance(a, idb), 1e-9);
        assertEquals(d, distance(b, ida), 1e-9);
        assertTrue(clientSeesLink(a, b));
        // The state is cleared again so that only the resend on the dimension change can restore
        // the link.
        CoasterCartTrainLinkClientState.clearAll();
        run("dimension minecraft:the_nether");
        run("dimension minecraft:overworld");
        game.tick(3);
        assertTrue(clientSeesLink(a, b));
    }

    @Test
    void cartsFartherThanTheCouplerReachStayApart() {
        track(new BlockPos(40, 63, 2), new BlockPos(40, 63, 14));
        ServerPod a = placeCart(new BlockPos(40, 63, 2)), b = placeCart(new BlockPos(40, 63, 14));
        hold(Items.IRON_CHAIN, 1);
        use(cell(a), "up");
        // The carts are 12 blocks apart, so the second click does not couple them.
        assertFalse(use(cell(b), "up").contains("Carts coupled"));
        assertTrue(CoasterCartTrainLinkData.readAll(a).isEmpty());
        // The selection stays on the chain stack, still naming the first cart.
        assertEquals(a.id(), CoasterCartLinkSelection.readLinkTarget(game.player.getMainHandItem()));
    }

    @Test
    void altHeldWithAChainTellsTheServerNotToSnap() {
        hold(Items.IRON_CHAIN, 4);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, true);
        // The finally block releases Alt even if the assert fails, so the key state does not leak
        // into other tests.
        try {
            game.tick(2);
            assertTrue(CoasterCartLinkSnap.isSuppressLinkSnap(game.player.getUUID()));
        } finally {
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, false);
        }
        game.tick(2);
        // Two ticks after Alt is released, the server flag clears again.
        assertFalse(CoasterCartLinkSnap.isSuppressLinkSnap(game.player.getUUID()));
    }
}
