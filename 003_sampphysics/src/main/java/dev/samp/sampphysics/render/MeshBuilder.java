package dev.samp.sampphysics.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.render.AltModelBlockRenderer;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bakes kept blocks into the pod's solid and cutout side lists.
 *
 * One builder is reused for every block it is given.
 */
public final class MeshBuilder implements Consumer<MutableQuadView> {

    // Identity pose: the block offset is applied through the side lists' shift instead.
    private static final PoseStack.Pose NO_POSE = new PoseStack().last();

    private final AltModelBlockRenderer blocks;
    private final QuadEmitter emitter;
    private final KeptSides solidNow;
    private final KeptSides cutoutNow;
    private final BlockPos.MutableBlockPos next;

    // The block currently being baked, for the face-hiding test. Only set within add().
    private BlockAndTintGetter view;
    private BlockState state;
    private BlockPos at;

    private boolean leftToGame;
    private int hiddenNow;
    private int hidden;

    /**
     * @param renderer the Fabric renderer the block renderer and emitter come from
     * @param smoothLight whether to bake smooth per-vertex lighting
     * @param colors the game's block tint providers
     */
    public MeshBuilder(Renderer renderer, boolean smoothLight, BlockColors colors) {
        // Every quad the block renderer produces passes through the emitter built from it, so it
        // reaches accept() below.
        this.blocks = renderer.altModelBlockRenderer(smoothLight, false, colors);
        // This builder is the emitter's consumer, so add() must set view, state and at before
        // tesselating.
        this.emitter = renderer.quadEmitter(this);
        this.solidNow = new KeptSides();
        this.cutoutNow = new KeptSides();
        this.next = new BlockPos.MutableBlockPos();
    }

    /** Placed as the tesselate emitter's consumer: routes each baked quad to this block's side lists. */
    @Override
    public void accept(MutableQuadView quad) {
        Direction side = quad.cullFace();
        // A quad with no cull face is never hidden. A hidden quad is only counted; the count
        // reaches the total only if the block is kept.
        if (side != null && hiddenBy(side)) {
            hiddenNow++;
            return;
        }
        ChunkSectionLayer layer = quad.chunkLayer();
        if (layer != ChunkSectionLayer.SOLID && layer != ChunkSectionLayer.CUTOUT) {
            // Only solid and cutout faces are kept; the block is left to the game instead.
            leftToGame = true;
            return;
        }
        quad.buffer(OverlayTexture.NO_OVERLAY, NO_POSE, layer == ChunkSectionLayer.SOLID ? solidNow : cutoutNow);
    }

    /**
     * Bakes one kept block into the accumulated side lists.
     *
     * @param solid the solid-layer side list; only appended to on success
     * @param cutout the cutout-layer side list; only appended to on success
     * @param blockView the view the block is baked against
     * @param model the block's baked model
     * @param blockPos the block's position
     * @param blockState the block's state
     * @param origin the position the block's offset is measured from
     * @return false when the block has a face outside the solid and cutout layers
     */
    boolean add(KeptSides solid,
                KeptSides cutout,
                BlockAndTintGetter blockView,
                BlockStateModel model,
                BlockPos blockPos,
                BlockState blockState,
                BlockPos origin) {
        this.view = blockView;
        this.state = blockState;
        this.at = blockPos;

        // The side lists hold positions relative to the origin: the block is tesselated at
        // zero and shifted by its offset from the origin.
        float x = blockPos.getX() - origin.getX();
        float y = blockPos.getY() - origin.getY();
        float z = blockPos.getZ() - origin.getZ();
        // The scratch lists are reused per block, so they are emptied before the new offset is
        // set.
        solidNow.clear();
        cutoutNow.clear();
        solidNow.shift(x, y, z);
        cutoutNow.shift(x, y, z);
        leftToGame = false;
        hiddenNow = 0;
        try {
            // Tesselated at zero because the shift carries the offset. The seed comes from the
            // real position, so random model variants match the game's own pick.
            blocks.tesselateBlock(emitter, 0, 0, 0, blockView, blockPos, blockState, model, blockState.getSeed(blockPos));
            if (leftToGame) {
                return false;
            }
            // The caller's lists are only touched here, so a block left to the game adds no
            // partial faces.
            solid.addAll(solidNow);
            cutout.addAll(cutoutNow);
            hidden += hiddenNow;
            return true;
        } finally {
            // Cleared even when tesselation throws. State and position are left as they were.
            this.view = null;
        }
    }

    /** Total hidden-side count across the blocks baked so far. */
    int hidden() {
        return hidden;
    }

    /** The face-hiding test against the neighbour on the given side. */
    private boolean hiddenBy(Direction side) {
        // The neighbour position is one reused scratch object, overwritten on each test.
        BlockState neighbour = view.getBlockState(next.setWithOffset(at, side));
        // Only a neighbour the engine draws can hide a face. A neighbour the engine skips leaves
        // the face drawn.
        return HiddenBlocks.renderedByEngine(neighbour)
            && !Block.shouldRenderFace(state, neighbour, side);
    }
}
