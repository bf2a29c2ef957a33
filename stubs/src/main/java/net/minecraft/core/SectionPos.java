// Stand-in for Minecraft's SectionPos: 16x16x16 section coordinates and their packing into a long.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
    /**
     * Uses BlockPos's bit layout; Minecraft's SectionPos packs x and z in 22 bits and y in 20, so
     * the longs differ.
     */
    public static long asLong(int x, int y, int z) { return BlockPos.asLong(x, y, z); }
    public static int x(long packed) { return BlockPos.getX(packed); }
    public static int y(long packed) { return BlockPos.getY(packed); }
    public static int z(long packed) { return BlockPos.getZ(packed); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return sectionToBlockCoord(getX()); }
    public int minBlockY() { return sectionToBlockCoord(getY()); }
    public int minBlockZ() { return sectionToBlockCoord(getZ()); }
    public ChunkPos chunk() { return new ChunkPos(x, z); }
}
