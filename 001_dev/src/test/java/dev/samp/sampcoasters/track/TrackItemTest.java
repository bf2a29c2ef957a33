/*
 * Tests of laying coaster track with the track item. A first anchor click stores a selection on
 * the held stack, and a second click queues the curve, which is built on the following tick. The
 * tests check which anchor keeps the primary curve, the item cost, the server and client path
 * graphs, resending the graph after a dimension change, and saving across a restart. They also
 * check refused connections with their action-bar messages, and the tangent signs of pieces that
 * share no block.
 */
package dev.samp.sampcoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathTangentOrientation;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TrackItemTest extends TrackTestBase {
    @Test
    void secondAnchorClickCommitsTheCurveNextTickSavedAndSent() {
        BlockPos a = new BlockPos(0, 63, 2), b = new BlockPos(0, 63, 12);
        place(a, b);
        game.run("give sampcoasters:coaster_track 64");
        // The first click records a on the held stack instead of building anything.
        use(a);
        ItemStack held = game.player.getMainHandItem();
        assertTrue(CoasterTrackPlacement.hasAnchorFirstSelection(held));
        use(b);
        assertEquals(0, anchor(a).legCount()); // deferred to the tick
        // After one tick the curve exists: a holds the primary copy and b a non-primary mirror.
        game.run("tick 1");
        assertTrue(anchor(a).getAnchorPeerCurvesView().get(b).isPrimary());
        assertFalse(anchor(b).getAnchorPeerCurvesView().get(a).isPrimary());
        assertTrue(game.run("block 0 63 12").contains("track_connected=true"));
        // The 10-block curve costs 10 of the 64 track items, and the stack's selection is cleared.
        assertEquals(54, game.player.getMainHandItem().getCount());
        assertFalse(CoasterTrackPlacement.hasAnchorFirstSelection(game.player.getMainHandItem()));
        assertEquals(1, edges().size());
        // The client's graph also holds the edge, so the new curve was sent to the client.
        assertEquals(1, CoasterPathGraphManagerClient.get(Minecraft.getInstance().level).edges().size());
        // a client that lost it gets the overworld's graph again on coming back from the nether
        CoasterPathGraphManagerClient.clear();
        game.run("dimension minecraft:the_nether");
        game.run("dimension minecraft:overworld");
        game.tick(1);
        assertEquals(1, CoasterPathGraphManagerClient.get(Minecraft.getInstance().level).edges().size());
        // After a restart, the server graph is again built with the one edge.
        restart();
        assertEquals(1, edges().size());
        assertTrue(anchor(a).getAnchorPeerCurvesView().get(b).isPrimary()); // the curve is kept in the saved anchor
    }

    @Test
    void refusedConnectionsSayWhyAndBuildNothing() {
        // far is 50 blocks from a. The anchor at down is placed by clicking its down face, and the
        // later message shows it faces opposite to a.
        BlockPos a = new BlockPos(30, 63, 2), far = new BlockPos(30, 63, 52), down = new BlockPos(34, 63, 6), b = new BlockPos(30, 63, 12);
        place(a, far, b);
        hold(SampCoasters.COASTER_ANCHORPOINT.get(), 1);
        use(down, "down");
        hold(SampCoasters.COASTER_TRACK.get(), 64);
        use(a);
        // Clicking the same anchor twice keeps the selection; the returned text is kept for the
        // failure message.
        String same = use(a);
        assertTrue(CoasterTrackPlacement.hasAnchorFirstSelection(game.player.getMainHandItem()), same);
        assertTrue(use(far).contains("[action bar] create.track.too_far"));
        use(a);
        assertTrue(use(down).contains("[action bar] The anchorpoints face opposite ways"));
        // 9 items are short of the 10 that the 10-block leg to b costs.
        hold(SampCoasters.COASTER_TRACK.get(), 9);
        use(a);
        assertTrue(use(b).contains("[action bar] create.track.not_enough_tracks"));
        // Two ticks give any deferred commit time to run. None does: a has no leg and no item was
        // taken.
        game.tick(2);
        assertEquals(0, anchor(a).legCount());
        assertEquals(9, game.player.getMainHandItem().getCount());
    }

    @Test
    void aCommitPendingWhenTheWorldClosesIsNoLongerPendingWhenItOpens() {
        BlockPos a = new BlockPos(60, 63, 2), b = new BlockPos(60, 63, 12);
        place(a, b);
        hold(SampCoasters.COASTER_TRACK.get(), 64);
        use(a);
        use(b); // its commit waits for a tick that never comes
        restart();
        // The commit queued before the restart is not still pending after it.
        assertFalse(CoasterTrackPlacementCommitDeferral.isEdgeCommitPending(level(), a, b));
    }

    @Test
    void piecesWhoseEndsMeetInNoSharedBlockTravelTheSameWay() {
        // one piece runs +x, the other -x, and their ends lie 0.15 apart: aligned, their signs differ
        CoasterPathGraph g = new CoasterPathGraph();
        // Runs +x from block x 0 to x 4, ending at x 4.40.
        g.addEdge(CoasterPathEdge.straight(new BlockPos(0, 64, 0), new BlockPos(4, 64, 0), new Vec3(0.5, 64.5, 0.5), new Vec3(4.40, 64.5, 0.5)));
        // Runs -x from block x 9 to x 5, ending at x 4.55, so the two ends are 0.15 apart but in
        // different blocks.
        g.addEdge(CoasterPathEdge.straight(new BlockPos(9, 64, 0), new BlockPos(5, 64, 0), new Vec3(9.5, 64.5, 0.5), new Vec3(4.55, 64.5, 0.5)));
        // Alignment matches the direction of travel across the joined ends. Because the pieces
        // point opposite ways, their tangent signs must come out opposite.
        CoasterPathTangentOrientation.alignConnectedComponents(level(), g);
        assertEquals(-g.edges().get(0).tangentSign(), g.edges().get(1).tangentSign());
    }
}
