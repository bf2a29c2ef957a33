/*
 * Checks that a coaster anchorpoint is placed facing the clicked face and carries its block
 * entity, and that removing one refunds what was built on it exactly once and detaches its peers.
 * Breaking in survival drops the curve's track items, the powered section's item and the
 * anchorpoint. Breaking in creative drops none of the curve's track or section items. Setting the
 * block to air with no player involved still refunds. After each removal the peer anchor has no
 * legs left.
 */
package dev.samp.sampcoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.SampCoasters;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class AnchorpointTest extends TrackTestBase {
    @Test
    void placedFacingTheClickedFaceWithItsBlockEntity() {
        hold(SampCoasters.COASTER_ANCHORPOINT.get(), 1);
        use(new BlockPos(3, 63, 40), "north");
        String north = game.run("block 3 63 40");
        // The block id followed by "{" in the command's output is how the test sees the block
        // entity.
        assertTrue(north.contains("facing=north") && north.contains("sampcoasters:coaster_anchorpoint {"), north);
    }

    @Test
    void breakingRefundsCurvesAndSectionsOnceAndDetaches() {
        BlockPos a = new BlockPos(0, 63, 2), b = new BlockPos(0, 63, 12), c = new BlockPos(20, 63, 2), d = new BlockPos(20, 63, 12);
        // Two separate straight runs, each ten blocks long along z, so breaking one leaves the
        // other's edge standing.
        place(a, b, c, d);
        join(a, b);
        join(c, d);
        section(SampCoasters.TRACK_BOOSTER.get(), a, b);
        section(SampCoasters.TRACK_BRAKE.get(), c, d);
        // Each run holds exactly one powered section before anything breaks, so the refund counts
        // below come from that one section.
        assertEquals(1, anchor(c).poweredSections().size());
        assertEquals(1, anchor(a).poweredSections().size());
        // Drops from earlier steps are cleared, so dropped(...) counts only what this break gives.
        clearDrops();
        // survival: the curve's 10 track items, the booster and the anchorpoint itself, once each
        assertEquals("Broken\n", game.run("break 0 63 2"));
        assertEquals(10, dropped(SampCoasters.COASTER_TRACK.get(), a));
        assertEquals(1, dropped(SampCoasters.TRACK_BOOSTER.get(), a));
        assertEquals(1, dropped(SampCoasters.COASTER_ANCHORPOINT.get(), a));
        assertEquals(0, anchor(b).legCount());
        assertTrue(game.run("block 0 63 12").contains("track_connected=false"));
        // Only the c–d edge is left.
        assertEquals(1, edges().size());
        // creative: nothing drops
        clearDrops();
        game.player.setGameMode(GameType.CREATIVE);
        game.run("break 20 63 2");
        game.player.setGameMode(GameType.SURVIVAL);
        // Both item kinds are summed, so a refund of either one in creative fails the check.
        assertEquals(0, dropped(SampCoasters.COASTER_TRACK.get(), c) + dropped(SampCoasters.TRACK_BRAKE.get(), c));
        assertEquals(0, anchor(d).legCount());
        assertTrue(edges().isEmpty());
    }

    @Test
    void removedWithoutAPlayerItStillRefundsOnce() {
        BlockPos a = new BlockPos(40, 63, 2), b = new BlockPos(40, 63, 12);
        place(a, b);
        join(a, b);
        section(SampCoasters.LAUNCH_COIL.get(), a, b);
        assertEquals(1, anchor(a).poweredSections().size());
        clearDrops();
        // No player breaks the block here, so the refund checked below has to come from the
        // block's removal alone.
        level().setBlock(a, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(10, dropped(SampCoasters.COASTER_TRACK.get(), a));
        assertEquals(1, dropped(SampCoasters.LAUNCH_COIL.get(), a));
        assertEquals(0, anchor(b).legCount());
    }
}
