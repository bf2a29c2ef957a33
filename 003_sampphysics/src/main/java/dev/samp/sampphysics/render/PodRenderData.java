package dev.samp.sampphysics.render;

import dev.samp.sampphysics.pod.RenderedPod;
import dev.samp.sampphysics.zone.HiddenChunkHolder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * A pod's render state: its blocks split into those the engine draws as moving blocks, its
 * fluids and the blocks the engine leaves out, plus its failure count and its cached mesh.
 *
 * <p>The split is cached and redone only after a block of the pod changed. A block holding a
 * fluid is also in the fluid list.
 */
public final class PodRenderData {

    private final RenderedPod pod;
    private final PodLook look;
    private final List<RenderedBlock> blocks = new ArrayList<>();
    private final List<RenderedFluid> fluids = new ArrayList<>();
    /** Blocks of the pod the engine does not render. */
    private final List<BlockPos> leftOut = new ArrayList<>();
    // one reused position for HiddenBlocks.boxedIn instead of an allocation per block
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

    /** Whether the pod is set to be rendered. */
    private boolean rendered = true;
    /** Set when the block lists must be rebuilt before their next read. */
    private boolean stale = true;
    /** Rendering failures since the last block change. */
    private int failures;
    /** Whether giving up was already reported. */
    private boolean toldGivenUp;

    /** The cached mesh, or null before any was built or after it was dropped. */
    private PodMesh mesh;
    /** Ticks counted by {@link #tick()}, the clock the mesh watch runs on. */
    private long ticks;

    public PodRenderData(RenderedPod pod) {
        this.pod = pod;
        this.look = new PodLook(pod);
        this.rendered = true; this.stale = true;
    }

    /** Whether the engine renders this block state instead of the game. */
    public static boolean byEngine(BlockState state) { return HiddenBlocks.renderedByEngine(state); }

    /**
     * A block of the pod changed: the lists are rebuilt on their next read, earlier failures are
     * forgotten and the mesh, if any, is told.
     */
    public void changed() {
        stale = true;
        // Clearing the count lets a given-up pod render again. toldGivenUp is not cleared, so
        // failed() returns true at most once per instance.
        failures = 0;
        look.changed();
        if (mesh != null) mesh.watch.blocksChanged();
    }

    /**
     * Counts a rendering failure. True only the first time the pod gives up, so that it is
     * reported once.
     */
    public boolean failed() {
        failures++;
        // The second failure gives up. Later ones keep isGivenUp true but report nothing.
        if (failures >= 2 && !toldGivenUp) {
            toldGivenUp = true;
            return true;
        }
        return false;
    }

    /** After two failures the pod is not rendered until one of its blocks changes. */
    public boolean isGivenUp() { return failures >= 2; }

    public boolean isRendered() { return rendered; }

    /** Blocks of the pod the engine leaves out. */
    public List<BlockPos> leftOut() { refresh(); return leftOut; }

    public PodLook look() { return look; }

    public void setRendered(boolean on) { rendered = on; }

    /** Called each tick: the look forgets what it cached, and the tick count advances. */
    public void tick() { look.forget(); ticks++; }

    List<RenderedBlock> blocks() { refresh(); return blocks; }

    void dropMesh() { mesh = null; }

    List<RenderedFluid> fluids() { refresh(); return fluids; }

    @Nullable
    PodMesh keptMesh() { return mesh; }

    /**
     * Makes the mesh on first use. keptMesh never creates one.
     */
    PodMesh mesh() { if (mesh == null) mesh = new PodMesh(); return mesh; }

    RenderedPod pod() { return pod; }

    long ticks() { return ticks; }

    private void refresh() {
        if (!stale) return;
        // Cleared before the rebuild: if the rebuild throws, the lists stay partly filled until
        // changed() marks them stale again.
        stale = false;
        blocks.clear();
        fluids.clear();
        leftOut.clear();
        ClientLevel level = pod.getLevel();
        for (HiddenChunkHolder holder : pod.zone().heldChunks()) {
            LevelChunk chunk = holder.getChunk();
            var sections = chunk.getSections();
            int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection section = sections[i];
                // Air-only sections hold nothing to sort.
                if (section.hasOnlyAir()) continue;
                // Section index to block Y: section Y -4 starts at block -64.
                int minY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
                // The y, z, x order fixes the order of the blocks and fluids lists.
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    BlockState state = section.getBlockState(x, y, z);
                    if (state.isAir()) continue;
                    // A new position per block, because the lists keep it. scratch is only for the
                    // boxedIn check.
                    take(level, new BlockPos(minX + x, minY + y, minZ + z), state);
                }
            }
        }
    }

    /**
     * Sorts one block: left out when the engine does not render it, a moving block when it has a
     * model and is not boxed in, and into the fluid list too when it holds a fluid.
     */
    private void take(ClientLevel level, BlockPos at, BlockState state) {
        if (!byEngine(state)) { leftOut.add(at); }
        else {
            // An engine block with another render shape, or one that is boxed in, ends up in
            // neither blocks nor leftOut, only possibly in fluids.
            if (state.getRenderShape() == RenderShape.MODEL && !HiddenBlocks.boxedIn(level, at, state, scratch)) {
                blocks.add(new RenderedBlock(look, level, at, state));
            }
        }
        if (!state.getFluidState().isEmpty()) {
            fluids.add(new RenderedFluid(look, at, state));
        }
    }

}
