// Stand-in for Minecraft's GameRenderer: owns the main camera and renders a frame (the level seen from the camera, then
// the HUD's render state); nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }

    /** One frame: the level when there is one to see, then the HUD while a player is in the game, then the open screen. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Minecraft mc = Minecraft.getInstance();
        if (renderLevel && mc.level != null && mc.getCameraEntity() != null) renderLevel(deltaTracker);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (mc.player != null) mc.gui.extractRenderState(graphics, deltaTracker);
        if (mc.gui.screen() != null) mc.gui.screen().extractRenderState(graphics, 0, 0, deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    /**
     * Sets the camera up on the camera entity, makes the view (the camera's rotation; positions are drawn relative to
     * the camera) and the projection (the camera's field of view), and renders the level through them.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        mainCamera.setup(mc.getCameraEntity(), deltaTracker.getGameTimeDeltaPartialTick(true));
        Window window = mc.getWindow();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(mainCamera.getFov()),
            (float) window.getGuiScaledWidth() / window.getGuiScaledHeight(), 0.05F, mc.options.getEffectiveRenderDistance() * 64.0F);
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        CameraRenderState camera = new CameraRenderState();
        camera.pos = mainCamera.position();
        camera.cullFrustum = new Frustum(modelView, projection);
        camera.cullFrustum.prepare(camera.pos.x, camera.pos.y, camera.pos.z);
        mc.levelRenderer.renderLevel(deltaTracker, mainCamera, modelView, camera);
    }
}
