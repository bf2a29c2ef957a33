/*
 * Turns level blocks into the library's terms. A section is flattened into 4096 kind codes and
 * sent whole, a single changed block is sent by its world position, and a dropped section is
 * released by its section coordinates. Codes are handed out lazily in kindOf, which registers a
 * new state's boxes with the library the first time the state is seen. So a state's kind is always
 * declared before any cell using it is sent. The code map is owned by this terrain and is never
 * cleared here.
 */
package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.Terrain;
import dev.samp.sampphysics.physics.blocks.BlockShapes;

import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

/**
 * The blocks of a library scene: each block state with a body is told to the library once as a kind
 * with its boxes, and sections go over as cells of kind codes, 0 for nothing.
 */
final class LibraryTerrain implements Terrain {
    private final LibraryScene scene;
    private final FastBlockAccess blocks;
    /**
     * Maps each block state to its kind code, counting from 1 in the order states are first met. A
     * state not yet coded reads as 0 from getInt, which kindOf takes as new.
     */
    private final Reference2IntMap<BlockState> kinds = new Reference2IntOpenHashMap<>();

    LibraryTerrain(final LibraryScene scene, final ServerLevel world, final FastBlockAccess blocks) {
        this.scene = scene;
        this.blocks = blocks;
    }

    /** The blocks the terrain reads. */
    FastBlockAccess blocks() {
        return blocks;
    }

    @Override
    public void load(final LevelChunkSection section, final int x, final int y, final int z, final boolean zone) {
        // Holds 16×16×16 cells in y, z, x order at index (by*16+bz)*16+bx, so block x 3, y 2, z 1
        // lands at (2*16+1)*16+3 = 531.
        final int[] cells = new int[16 * 16 * 16];
        for (int by = 0; by < 16; by++) for (int bz = 0; bz < 16; bz++) for (int bx = 0; bx < 16; bx++) {
            cells[(by * 16 + bz) * 16 + bx] = kindOf(section.getBlockState(bx, by, bz));
        }
        // The flag sent is true for plain world sections and false for a pod's zone sections.
        scene.library().chunk(x, y, z, !zone, cells);
    }

    @Override
    public void blockChanged(final SectionPos where, final int x, final int y, final int z, final BlockState state) {
        // The section's lowest block corner plus the offset inside it gives the world block; for
        // example, a section minimum x of 32 plus x 5 is 37.
        scene.library().block(where.minBlockX() + x, where.minBlockY() + y, where.minBlockZ() + z, kindOf(state));
    }

    @Override
    public void drop(final int x, final int y, final int z) {
        scene.library().dropChunk(x, y, z);
    }

    @Override
    public void forgetCachedChunk() {
        // Passed on to the shared block reader, which the kind lookups and the hit sounds also
        // read through blocks().
        blocks.forget();
    }

    private int kindOf(final BlockState state) {
        // States without a body are always 0 and are never stored in the map.
        if (!BlockShapes.hasBody(blocks, state)) return 0;
        int code = kinds.getInt(state);
        if (code != 0) return code;
        // The next code is the map's size plus one, so with three states coded the next gets 4.
        // Codes stay unique because entries are never removed.
        code = kinds.size() + 1;
        kinds.put(state, code);
        // The boxes are in block-local units. The grip sent with them works out to 1.4 minus the
        // block's friction, so friction 0.6 gives 0.8.
        final List<AABB> boxes = BlockShapes.bodyShape(blocks, state).toAabbs();
        final double[] numbers = new double[boxes.size() * 6];
        for (int i = 0; i < boxes.size(); i++) {
            final AABB box = boxes.get(i);
            // Each box takes six numbers, min x, y, z then max x, y, z, so box i starts at i*6.
            System.arraycopy(new double[] {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ}, 0, numbers, i * 6, 6);
        }
        // Grip from the block's slipperiness, fluids are wet; no block reacts or bounces here.
        scene.library().kind(code, !state.getFluidState().isEmpty(), 0, 1.0 - state.getBlock().getFriction() + 0.4, 1.0, 0.0, numbers, boxes.size());
        return code;
    }
}
