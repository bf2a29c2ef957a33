/*
 * Audio helpers for chain-lift placement: one finds the world position where a span path ends, the
 * other plays the iron chain's place sound there with adjusted volume and pitch.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;

import java.util.List;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Shared audio helpers for the chain-lift placement flow.
 */
public final class ChainLiftPlacementSounds {

    private ChainLiftPlacementSounds() {}

    /**
     * Samples the last segment's edge at its tEnd. An empty path returns Vec3.ZERO, so the sound
     * would play at the world origin.
     */
    public static Vec3 spanEndWorldPos(Level level, CoasterPathGraphSpans.SpanPath spanPath) {
        List<CoasterPathGraphSpans.PathSegment> segments = spanPath.segments();
        if (segments.isEmpty()) {
            return Vec3.ZERO;
        }
        CoasterPathGraphSpans.PathSegment last = segments.getLast();
        return CoasterPathGraphManager.sampleEdgePosition(level, last.edge(), last.tEnd(), null);
    }

    public static void playChainCommit(Level level, Vec3 worldPos) {
        BlockState chain = Blocks.IRON_CHAIN.defaultBlockState();
        SoundType sound = chain.getSoundType();
        // The null player lets every nearby player hear it. Volume is averaged with 1.0, so 0.5
        // becomes 0.75, and pitch drops to 80%.
        level.playSound(
            null,
            worldPos.x,
            worldPos.y,
            worldPos.z,
            sound.getPlaceSound(),
            SoundSource.BLOCKS,
            (sound.getVolume() + 1.0F) / 2.0F,
            sound.getPitch() * 0.8F);
    }
}
