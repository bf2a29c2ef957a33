package dev.samp.sampphysics.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Thin wrappers around the game calls the pod renderer makes. */
final class RenderCalls {

    private RenderCalls() {}

    /** The block entity's render state, or null when there is none to render. */
    @Nullable
    static BlockEntityRenderState extract(BlockEntityRenderDispatcher dispatcher, BlockEntity entity, float partial) {
        // The result may be null, and renderBlockEntity then skips the entity.
        return dispatcher.tryExtractRenderState(entity, partial, null, false);
    }

    /** The packed light at a position. */
    static int lightCoords(BlockAndLightGetter light, BlockPos at) {
        // Packed block and sky light, as the game's light coordinates carry them.
        return LightCoordsUtil.getLightCoords(light, at);
    }

    /** Submits a moving block at the stack's current pose. */
    static void movingBlock(SubmitNodeCollector collector, PoseStack stack, MovingBlockRenderState state) {
        // The block is drawn at whatever pose the stack holds, so the caller places it first.
        collector.submitMovingBlock(stack, state, 0);
    }
}
