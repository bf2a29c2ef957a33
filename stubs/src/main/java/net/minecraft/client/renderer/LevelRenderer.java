// Stand-in for Minecraft's LevelRenderer: one frame of the level as the game renders it: Fabric's world-render events,
// the entities and block entities in view turned into render states by their renderers and submitted, the aimed-at
// block's outline. Nothing is drawn: submitted geometry goes into buffers that keep nothing, and no chunk section is
// compiled (every loaded one counts as compiled).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Matrix4fc;

public class LevelRenderer {
    /** Takes the frame's submissions; custom geometry is emitted into the buffers at once, as the game's draw pass would. */
    private static final SubmitNodeCollector COLLECTOR = new SubmitNodeCollector() {
        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            renderer.render(poseStack.last(), Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(renderType));
        }

        @Override
        public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int outlineColor) {
        }
    };
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private Frustum cullFrustum;

    /** Every loaded chunk's sections count as compiled; a section is visible when its box is in this frame's view. */
    public boolean isSectionCompiledAndVisible(BlockPos pos, long fadeDuration) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || cullFrustum == null || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        int x = pos.getX() & ~15, y = pos.getY() & ~15, z = pos.getZ() & ~15;
        return cullFrustum.isVisible(new AABB(x, y, z, x + 16, y + 16, z + 16));
    }

    /** Fills in the outline of the block the player is looking at. */
    public void extractBlockOutline(Camera camera, LevelRenderState state) {
        state.blockOutlineRenderState = Minecraft.getInstance().hitResult instanceof BlockHitResult hit
            && hit.getType() == HitResult.Type.BLOCK ? new BlockOutlineRenderState(hit.getBlockPos()) : null;
    }

    /**
     * One frame of the level seen from the camera (positions relative to it): Fabric's start event, the entities and
     * block entities extracted and submitted, Fabric's after-entities event, the block outline with the event before it.
     */
    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4fc modelViewMatrix, CameraRenderState cameraState) {
        ClientLevel level = Minecraft.getInstance().level;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        LevelRenderState state = levelRenderState;
        state.cameraRenderState = cameraState;
        cullFrustum = cameraState.cullFrustum;
        PoseStack poseStack = new PoseStack();
        WorldRenderContext context = new WorldRenderContext(this, camera, poseStack, Minecraft.getInstance().renderBuffers().bufferSource(),
            deltaTracker);
        WorldRenderEvents.START.invoker().onRender(context);
        extractVisibleEntities(level, camera, partialTick, state);
        extractVisibleBlockEntities(level, partialTick, state);
        extractBlockOutline(camera, state);
        submitBlockEntities(poseStack, state, COLLECTOR);
        WorldRenderEvents.AFTER_ENTITIES.invoker().onRender(context);
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.invoker().onRender(context);
    }

    /** The entities in view, each made into its render state; the camera's own entity only when seen from outside. */
    private void extractVisibleEntities(ClientLevel level, Camera camera, float partialTick, LevelRenderState state) {
        EntityRenderDispatcher entities = Minecraft.getInstance().getEntityRenderDispatcher();
        state.entityRenderStates.clear();
        for (Entity entity : level.getAllEntities()) {
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            if (!cullFrustum.isVisible(entity.getBoundingBox().inflate(0.5)) || !isSectionCompiledAndVisible(entity.blockPosition(), 0)) continue;
            state.entityRenderStates.add(entities.extractEntity(entity, partialTick));
        }
    }

    /** The block entities of the loaded chunks in view, made into render states by their renderers (within their reach). */
    private void extractVisibleBlockEntities(ClientLevel level, float partialTick, LevelRenderState state) {
        BlockEntityRenderDispatcher blockEntities = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        blockEntities.prepare(state.cameraRenderState.pos);
        state.blockEntityRenderStates.clear();
        for (LevelChunk chunk : level.getChunks()) {
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                if (!cullFrustum.isVisible(new AABB(be.getBlockPos()))) continue;
                BlockEntityRenderState s = blockEntities.tryExtractRenderState(be, partialTick, null, false);
                if (s != null) state.blockEntityRenderStates.add(s);
            }
        }
    }

    /** Hands each block entity's render state to its renderer, placed relative to the camera. */
    private void submitBlockEntities(PoseStack poseStack, LevelRenderState state, SubmitNodeCollector collector) {
        BlockEntityRenderDispatcher blockEntities = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        for (BlockEntityRenderState s : state.blockEntityRenderStates) {
            poseStack.pushPose();
            poseStack.translate(s.blockPos.getX() - state.cameraRenderState.pos.x, s.blockPos.getY() - state.cameraRenderState.pos.y,
                s.blockPos.getZ() - state.cameraRenderState.pos.z);
            blockEntities.submit(s, poseStack, collector, state.cameraRenderState);
            poseStack.popPose();
        }
    }
}
