/*
 * Cuts each curve that joins an anchor inside a glued group to a peer outside it, so the group can
 * move without a curve crossing its edge. splitRailsSpanningGlueBoundary turns the given positions
 * into a set, then visits each loaded anchor block entity in it. For each such anchor,
 * separateAnchorsTowardOutsidePeers removes the curves whose other end lies outside the set.
 * Before each removal, spawnCurveDropsDestroyFx drops the curve's items, shows break particles and
 * plays the anchor block's break sound.
 */
package dev.samp.sampcoasters.track.glue;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterTrackCurveDrops;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cuts track curves that run from an anchor inside a set of glued blocks to a peer outside it,
 * dropping the curve's items with break particles and sound.
 */
public final class CoasterGlueAssemblyRailSplitter {

    private CoasterGlueAssemblyRailSplitter() {
    }

    /**
     * For every loaded anchor block entity among {@code glueBlocks}, removes each peer curve whose
     * other end is not in the set.
     */
    public static void splitRailsSpanningGlueBoundary(final ServerLevel level,
                                                      final Iterable<BlockPos> glueBlocks) {
        // Null entries are dropped and positions made immutable, so lookups later in the loop are
        // not affected if a caller changes a mutable position.
        final Set<BlockPos> glue = new HashSet<>();
        for (final BlockPos p : glueBlocks) {
            if (p != null) {
                glue.add(p.immutable());
            }
        }
        // An empty or all-null input does nothing.
        if (glue.isEmpty()) {
            return;
        }
        for (final BlockPos pos : glue) {
            // Cells in chunks that are not loaded are skipped, so only loaded block entities are
            // inspected.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity anchor)) {
                continue;
            }
            separateAnchorsTowardOutsidePeers(level, glue, anchor);
        }
    }

    private static void separateAnchorsTowardOutsidePeers(final ServerLevel level,
                                                         final Set<BlockPos> glue,
                                                         final CoasterAnchorpointBlockEntity anchor) {
        // Copied, since removing a curve changes the live view.
        final Set<BlockPos> peers = Set.copyOf(anchor.getAnchorPeerCurvesView().keySet());
        for (final BlockPos peer : peers) {
            // Both ends in the group means the curve moves with it and is kept.
            if (glue.contains(peer)) {
                continue;
            }
            final BlockPos here = anchor.getBlockPos();
            // The curve is read again from the live view, and a peer whose curve has already gone
            // is skipped.
            final BezierConnection bc = anchor.getAnchorPeerCurvesView().get(peer);
            if (bc == null) {
                continue;
            }
            final BlockState anchorState = anchor.getBlockState();
            final SoundType sound = anchorState.getSoundType();
            // Effects come before removal because they need the curve's shape while it still
            // exists.
            spawnCurveDropsDestroyFx(level, bc, here, sound);
            anchor.removeAnchorPeerCurve(level, peer);
        }
    }

    /**
     * The sound is played at the anchor with volume (v + 1) / 2 and pitch p * 0.8; for volume 1.0
     * and pitch 1.0 that gives 1.0 and 0.8.
     */
    private static void spawnCurveDropsDestroyFx(final ServerLevel level,
                                                 final BezierConnection bc,
                                                 final BlockPos soundPos,
                                                 final SoundType sound) {
        if (bc == null) {
            return;
        }
        {
            CoasterTrackCurveDrops.spawnItems(level, bc);
            bc.spawnDestroyParticles(level);
            if (sound != null) {
                level.playSound(
                        null,
                        soundPos,
                        sound.getBreakSound(),
                        SoundSource.BLOCKS,
                        (sound.getVolume() + 1.0f) / 2.0f,
                        sound.getPitch() * 0.8f
                );
            }
        }
    }
}
