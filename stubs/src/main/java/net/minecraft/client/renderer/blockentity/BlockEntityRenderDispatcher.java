// Stand-in for Minecraft's BlockEntityRenderDispatcher: finds each block entity's renderer (made on first use from
// its registered provider), extracts its render state and submits it.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();
    private Vec3 cameraPos = Vec3.ZERO;

    @SuppressWarnings("unchecked")
    private <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> renderer(BlockEntityType<?> type) {
        BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.PROVIDERS.get(type);
        if (provider == null) return null;
        // Each renderer is made with an empty context, unlike Minecraft, whose context gives
        // renderers the game's model sets and font.
        return (BlockEntityRenderer<E, S>) renderers.computeIfAbsent(type, t -> provider.create(new BlockEntityRendererProvider.Context()));
    }

    public void prepare(Vec3 cameraPos) {
        this.cameraPos = cameraPos;
    }

    /** The entity's render state, or null when it has no renderer or is out of the renderer's view distance. */
    public <E extends BlockEntity, S extends BlockEntityRenderState> S tryExtractRenderState(E entity, float partialTick,
            ModelFeatureRenderer.CrumblingOverlay crumbling, boolean ignoreDistance) {
        BlockEntityRenderer<E, S> renderer = renderer(entity.getType());
        if (renderer == null) return null;
        if (!ignoreDistance
            && Vec3.atCenterOf(entity.getBlockPos()).distanceToSqr(cameraPos) > Math.pow(renderer.getViewDistance(), 2)) return null;
        S state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick, cameraPos, crumbling);
        return state;
    }

    public <S extends BlockEntityRenderState> void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        BlockEntityRenderer<?, S> renderer = renderer(state.blockEntityType);
        if (renderer != null) renderer.submit(state, poseStack, collector, camera);
    }
}
