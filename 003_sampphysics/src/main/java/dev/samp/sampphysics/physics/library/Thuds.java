package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.pod.LivePod;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * The sounds of the hits of a tick. A hit is 15 numbers: the pod's slot, the other's slot or -1 for
 * the ground, the world point, the speed, then the point in the pod's zone.
 */
final class Thuds {
    /** Hits slower than this, in blocks a second, make no sound. */
    private static final double HEARD = 1.5;

    private final ServerLevel world;
    private final LibraryTerrain terrain;
    private final Int2ObjectMap<LivePod> pods;

    Thuds(final ServerLevel world, final LibraryTerrain terrain, final Int2ObjectMap<LivePod> pods) {
        this.world = world;
        this.terrain = terrain;
        this.pods = pods;
    }

    void play(final double[] hits, final int count) {
        for (int i = 0; i < count; i++) {
            final int at = i * 15;
            final double speed = hits[at + 5];
            if (speed < HEARD) continue;
            final LivePod pod = pods.get((int) hits[at]);
            final BlockState struck = pod != null
                    ? world.getBlockState(BlockPos.containing(hits[at + 6], hits[at + 7], hits[at + 8]))
                    : terrain.blocks().getBlockState(BlockPos.containing(hits[at + 2], hits[at + 3], hits[at + 4]));
            if (struck.isAir()) continue;
            final SoundType sound = struck.getSoundType();
            final Vector3d point = new Vector3d(hits[at + 2], hits[at + 3], hits[at + 4]);
            world.playSound(null, point.x, point.y, point.z, sound.getHitSound(), SoundSource.BLOCKS,
                    (float) Math.min(1.0, speed / 10.0) * sound.getVolume(), sound.getPitch());
        }
    }
}
