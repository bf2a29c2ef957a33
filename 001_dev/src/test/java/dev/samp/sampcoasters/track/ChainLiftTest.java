/*
 * Checks chain lifts between anchorpoints. It covers building one with an iron chain, either by
 * two clicks or by a commit payload, then cycling its shaft axis and removing it with a wrench. It
 * also checks that commits off the anchor's face, too long or overlapping an existing lift are
 * refused. The last test shows a cart that rolls onto a lift is seen on it by the client. The
 * first test uses the shared row A, B, C; the other two build their own rows further along x, so
 * no track is shared between tests.
 */
package dev.samp.sampcoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.AllItems;
import dev.samp.sampcoasters.client.cart.CoasterCartClientFrameCache;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.chainlift.ChainLiftCommitPayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftEndRef;
import dev.samp.sampcoasters.track.chainlift.ChainLiftRemovePayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftShaftCyclePayload;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ChainLiftTest extends TrackTestBase {
    /**
     * Three anchors ten blocks apart along z.
     */
    static final BlockPos A = new BlockPos(0, 63, 2), B = new BlockPos(0, 63, 12), C = new BlockPos(0, 63, 22);


    @Test
    void ironChainFromAnchorToAnchorMakesAShaftThatTheWrenchCyclesAndRemoves() {
        place(A, B, C);
        join(A, B, C);
        game.run("give minecraft:iron_chain");
        use(A, "north"); // its side: a look at its top also meets the curve, which the same click would take as the end
        game.run("tick 5");
        // The click on B ends the lift, so its committed length is 10, the distance from A to B.
        use(B);
        game.run("tick 5");
        assertTrue(game.run("block 0 63 2").contains("chain_lift_shaft=true"));
        // Z follows from the lift running along z.
        assertEquals(Direction.Axis.Z, anchor(A).getChainLiftShaftAxis());
        assertEquals(10.0, anchor(A).getChainLiftCommittedLength(), 1e-6);
        assertTrue(done("chain_lift_built"));
        hold(AllItems.WRENCH, 1);
        // Each cycle moves the shaft axis to the next one: Z, then Y, then X, as the asserts show.
        send(new ChainLiftShaftCyclePayload(A));
        assertEquals(Direction.Axis.Y, anchor(A).getChainLiftShaftAxis());
        send(new ChainLiftShaftCyclePayload(A));
        assertEquals(Direction.Axis.X, anchor(A).getChainLiftShaftAxis());
        // Five blocks along z from A's centre, halfway to B, so on the lift.
        Vec3 onLift = Vec3.atCenterOf(A).add(0, 0, 5);
        send(new ChainLiftRemovePayload(A, onLift)); // not sneaking
        assertTrue(anchor(A).hasChainLiftShaft());
        // Even while sneaking, a point six blocks to the side leaves the lift in place; only the
        // point on the lift removes it.
        game.player.setShiftKeyDown(true);
        send(new ChainLiftRemovePayload(A, onLift.add(6, 0, 0))); // beside the lift
        assertTrue(anchor(A).hasChainLiftShaft());
        send(new ChainLiftRemovePayload(A, onLift));
        game.player.setShiftKeyDown(false);
        assertFalse(anchor(A).hasChainLiftShaft());
        assertTrue(game.run("block 0 63 2").contains("chain_lift_shaft=false"));
    }

    @Test
    void liftsOffTheFaceOverlappingOrTooLongAreRefused() {
        BlockPos a = new BlockPos(40, 63, 2), b = new BlockPos(40, 63, 12), c = new BlockPos(40, 63, 22);
        place(a, b, c);
        join(a, b, c);
        hold(Items.IRON_CHAIN, 1);
        ChainLiftEndRef toC = ChainLiftEndRef.anchor(c);
        // The direction given is (0, 1, 0), not the (0, 0, 1) used by the accepted commits.
        send(new ChainLiftCommitPayload(a, toC, new Vec3(0, 1, 0))); // along the anchor's face normal
        assertFalse(anchor(a).hasChainLiftShaft());
        // The 15-block cap is below the 20-block span from a to c, so this commit is refused;
        // after the reset the same commit gives a length of 20.
        game.run("/sampcoasters config maxChainLiftSpanBlocks 15");
        send(new ChainLiftCommitPayload(a, toC, new Vec3(0, 0, 1)));
        assertFalse(anchor(a).hasChainLiftShaft());
        game.run("/sampcoasters config maxChainLiftSpanBlocks reset");
        send(new ChainLiftCommitPayload(a, toC, new Vec3(0, 0, 1)));
        assertEquals(20.0, anchor(a).getChainLiftCommittedLength(), 1e-6);
        // b lies inside the a–c lift already built, so a second lift from b to c is refused.
        send(new ChainLiftCommitPayload(b, toC, new Vec3(0, 0, 1)));
        assertFalse(anchor(b).hasChainLiftShaft());
    }

    @Test
    void aCartRollingOntoAChainLiftIsOnItForTheClient() {
        // a is five blocks above b, so the cart placed at a rolls down toward b, where the b–c
        // lift starts.
        BlockPos a = new BlockPos(60, 68, 2), b = new BlockPos(60, 63, 16), c = new BlockPos(60, 63, 30);
        place(a, b, c);
        join(a, b, c);
        hold(Items.IRON_CHAIN, 1);
        send(new ChainLiftCommitPayload(b, ChainLiftEndRef.anchor(c), new Vec3(0, 0, 1)));
        ServerPod cart = placeCart(a);
        // The client's pod with the cart's id; it must not count as on the lift while the cart is
        // still at a.
        Pod seen = Pods.in(Minecraft.getInstance().level).byId(cart.id());
        assertFalse(CoasterCartClientFrameCache.onChainLift(Minecraft.getInstance().level, seen));
        // Runs at most 20 rounds of five ticks, stopping once the cart's centre passes z = 19,
        // three blocks beyond b at z = 16. If the cart never gets there, the assert below fails.
        for (int i = 0; i < 20 && CoasterCartResolve.cartCenterWorld(cart).z < 19; i++) game.run("tick 5");
        assertTrue(CoasterCartClientFrameCache.onChainLift(Minecraft.getInstance().level, seen));
    }
}
