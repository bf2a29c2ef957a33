package dev.samp.sampphysics.render;

import dev.samp.sampphysics.pod.RenderedPod;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * Presents one pod's level to the block bake, with light and tints resolved under the pod's
 * render pose through {@link LightRule}.
 *
 * Block, fluid and block entity answers come straight from the level. Light answers are
 * memoized per cell until {@link #changed} or {@link #forget}. While {@link #record} is on
 * every asked cell is retained for {@link MeshWatch}.
 */
public final class PodLook implements BlockAndTintGetter {

    /**
     * The sentinel for "not cached" in all three maps. A cached value of -1 would read as missing
     * and be worked out again on every call.
     */
    private static final int UNKNOWN = -1;

    /** The view packed lights resolve against: unrendered light, same blocks. */
    private final class OwnCell implements BlockAndLightGetter {

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            return PodLook.this.getBlockEntity(pos);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return PodLook.this.getBlockState(pos);
        }

        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            // The unrendered light from lightAt(), unlike the outer getBrightness(), which answers
            // the rendered light.
            int light = PodLook.this.lightAt(pos);
            // The high bits are sky and the low four are block: 0xF3 gives sky 15 and block 3.
            return layer == LightLayer.SKY ? light >> 4 : light & 0xF;
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return PodLook.this.getFluidState(pos);
        }

        @Override
        public int getHeight() {
            return PodLook.this.getHeight();
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return PodLook.this.getLightEngine();
        }

        @Override
        public int getMinY() {
            return PodLook.this.getMinY();
        }
    }

    private final RenderedPod pod;
    /** Cells asked while recording. Cleared when recording starts. */
    private final LongOpenHashSet asked;
    /** Memo keyed by zone-cell long; cleared in {@link #changed} and {@link #forget}. */
    private final Long2IntOpenHashMap known;
    private final Long2IntOpenHashMap rendered;
    /** {@link LightRule#roofed}, by cell. */
    private final Long2ByteOpenHashMap roofs;
    private final LightRule rule;
    private final OwnCell ownCell;
    private boolean recording;

    public PodLook(RenderedPod pod) {
        this.pod = pod;
        asked = new LongOpenHashSet();
        known = new Long2IntOpenHashMap();
        known.defaultReturnValue(UNKNOWN);
        rendered = new Long2IntOpenHashMap();
        rendered.defaultReturnValue(UNKNOWN);
        roofs = new Long2ByteOpenHashMap();
        roofs.defaultReturnValue((byte) UNKNOWN);
        rule = new LightRule();
        ownCell = new OwnCell();
    }

    public ClientLevel level() {
        return pod.getLevel();
    }

    @Override
    public BlockState getBlockState(BlockPos zonePos) {
        return level().getBlockState(zonePos);
    }

    @Override
    public FluidState getFluidState(BlockPos zonePos) {
        return level().getFluidState(zonePos);
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return level().cardinalLighting();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level().getLightEngine();
    }

    @Override
    public int getRawBrightness(BlockPos zonePos, int directionBrightness) {
        int light = renderedLightAt(zonePos);
        // Only sky light is dimmed by direction. With light 0xC5 and directionBrightness 4 this
        // gives max(5, 12 - 4) = 8.
        return Math.max(light & 0xF, (light >> 4) - directionBrightness);
    }

    @Override
    public boolean canSeeSky(BlockPos zonePos) {
        // Reads the rendered sky light, so a pod turned under a roof stops seeing the sky.
        return getBrightness(LightLayer.SKY, zonePos) >= 15;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos zonePos) {
        return level().getBlockEntity(zonePos);
    }

    @Override
    public Holder<Biome> getBiomeFabric(BlockPos zonePos) {
        // Tints move with the pose too, so their cells are recorded like light cells.
        note(zonePos);
        return level().getBiome(rule.tintCell(level(), pod.renderedPose(), zonePos));
    }

    @Override
    public int getHeight() {
        return level().getHeight();
    }

    @Override
    public int getMinY() {
        return level().getMinY();
    }

    @Override
    public boolean hasBiomes() {
        return true;
    }

    @Override
    public int getBrightness(LightLayer type, BlockPos zonePos) {
        int light = renderedLightAt(zonePos);
        return type == LightLayer.SKY ? light >> 4 : light & 0xF;
    }

    @Override
    public int getBlockTint(BlockPos zonePos, ColorResolver colorResolver) {
        note(zonePos);
        return level().getBlockTint(rule.tintCell(level(), pod.renderedPose(), zonePos), colorResolver);
    }

    /** Packed light for {@code zonePos}, resolved under this pod's render pose. */
    public int lightAt(BlockPos zonePos) {
        long key = zonePos.asLong();
        if (recording) {
            // Recorded before the memo lookup, so cells answered from the cache still count as
            // asked.
            asked.add(key);
        }
        int light = known.get(key);
        if (light == UNKNOWN) {
            light = rule.lightUnder(level(), pod.renderedPose(), roofed(zonePos, key), zonePos);
            known.put(key, light);
        }
        return light;
    }

    /** Packed light coordinates for {@code zonePos}. */
    public int packedLight(BlockPos zonePos) {
        // Resolved against ownCell, so packed light uses lightAt() rather than the rendered light.
        return RenderCalls.lightCoords(ownCell, zonePos);
    }

    /** Turns recording on or off; turning it on starts a fresh asked-cell set. */
    public void record(boolean on) {
        recording = on;
        if (on) {
            // The same set is reused, so the set returned by recorded() empties when recording
            // starts again.
            asked.clear();
        }
    }

    /** The cells asked while recording, in zone coordinates. */
    public LongOpenHashSet recorded() {
        // The live set, not a copy.
        return asked;
    }

    /**
     * Drops every cached answer, roofs included.
     */
    public void changed() {
        known.clear();
        rendered.clear();
        roofs.clear();
    }

    /** Drops the cached light answers but keeps the roofs. */
    public void forget() {
        // Roofs are worked out without the render pose, so a pose change alone can keep them.
        known.clear();
        rendered.clear();
    }

    /**
     * Packed light for {@code zonePos} as rendered.
     *
     * @param zonePos destination cell in zone coordinates
     */
    public int renderedLightAt(BlockPos zonePos) {
        long key = zonePos.asLong();
        if (recording) {
            asked.add(key);
        }
        int light = rendered.get(key);
        if (light == UNKNOWN) {
            light = rule.rendered(level(), pod.renderedPose(), roofed(zonePos, key), zonePos);
            rendered.put(key, light);
        }
        return light;
    }

    /** Retains an asked cell while recording. */
    private void note(BlockPos zonePos) {
        if (recording) {
            asked.add(zonePos.asLong());
        }
    }

    private boolean roofed(BlockPos zonePos, long key) {
        byte roof = roofs.get(key);
        if (roof == (byte) UNKNOWN) {
            // Depends only on the level, the cell and the zone's top, not on the pose.
            roof = (byte) (rule.roofed(level(), zonePos, pod.zone().getBoundingBox().maxY)
                ? 1 : 0);
            roofs.put(key, roof);
        }
        return roof == 1;
    }
}
