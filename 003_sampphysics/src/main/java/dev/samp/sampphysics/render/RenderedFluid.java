package dev.samp.sampphysics.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The fluid of one pod block, drawn as custom geometry: the fluid renderer
 * writes its vertices through {@link PosedVertices}, aimed at the frame's pose
 * and the given consumer.
 */
final class RenderedFluid implements SubmitNodeCollector.CustomGeometryRenderer,
        FluidRenderer.Output {

    private final PodLook look;
    private final PosedVertices posed;

    /** Where the block sits in the pod. */
    final BlockPos at;

    /** The block holding the fluid. */
    final BlockState state;

    /** The fluid of {@link #state}. */
    final FluidState fluid;

    RenderedFluid(PodLook look, BlockPos at, BlockState state) {
        this.look = look;
        this.at = at;
        this.state = state;
        this.fluid = state.getFluidState();
        // One target per fluid, reused every frame.
        posed = new PosedVertices();
    }

    @Override
    public VertexConsumer getBuilder(ChunkSectionLayer layer) {
        // Every layer writes to the same target; the layer is not looked at.
        return posed;
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer out) {
        // Must come before tesselating, so the vertices go to this frame's pose and consumer
        // rather than the previous frame's.
        posed.aim(pose, out);
        // Passes itself as the output, so getBuilder is what hands the vertices to posed.
        PodRenderer.fluids().tesselate(look, at, this, state, fluid);
    }
}
