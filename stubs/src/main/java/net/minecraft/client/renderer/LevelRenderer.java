// Stand-in for Minecraft's LevelRenderer: nothing is drawn and no chunk section is ever compiled.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Matrix4fc;

public class LevelRenderer {
    public boolean isSectionCompiledAndVisible(BlockPos pos, long fadeDuration) {
        return false;
    }

    /** Fills in the outline of the block the player is looking at. */
    public void extractBlockOutline(Camera camera, LevelRenderState state) {
        state.blockOutlineRenderState = Minecraft.getInstance().hitResult instanceof BlockHitResult hit
            && hit.getType() == HitResult.Type.BLOCK ? new BlockOutlineRenderState(hit.getBlockPos()) : null;
    }

    public void renderLevel(Matrix4fc modelViewMatrix, CameraRenderState camera) {
    }
}
