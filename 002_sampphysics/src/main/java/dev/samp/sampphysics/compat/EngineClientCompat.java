/*
 * Gathers the client-side calls whose form varies with the game engine behind one set of static
 * helpers. These cover the camera, screens, hud, input, sounds, chunk packets, GPU info, pose
 * rotation and fabric-api quad shading. They hold no state and mostly pass straight through to the
 * game.
 */
package dev.samp.sampphysics.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.joml.Quaternionfc;
import org.lwjgl.glfw.GLFW;

/** Client renderer, gui, screen, input, and fabric-api quad view helpers for the active engine. */
public final class EngineClientCompat {
    private EngineClientCompat() {
    }

    /**
     * Either Alt key counts, so the left or the right key alone is enough.
     */
    public static boolean altDown() {
        return keyDown(GLFW.GLFW_KEY_LEFT_ALT) || keyDown(GLFW.GLFW_KEY_RIGHT_ALT);
    }

    public static Camera cameraOf(Minecraft mc) {
        return mc.gameRenderer.mainCamera();
    }

    /**
     * Returns null for every sound, so any caller must handle a null result.
     */
    public static WeighedSoundEvents chosenSounds(SoundInstance sound) {
        return null;
    }

    public static int columnX(ClientboundLevelChunkWithLightPacket packet) {
        return packet.getX();
    }

    public static int columnZ(ClientboundLevelChunkWithLightPacket packet) {
        return packet.getZ();
    }

    /**
     * Returns an empty string when no GPU device has been created yet. Otherwise it joins the
     * device name with vendor, backend and driver, as "name (vendor, backend driver)".
     */
    public static String gpuName() {
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            return "";
        }
        DeviceInfo info = device.getDeviceInfo();
        return info.name() + " (" + info.vendorName() + ", " + info.backendName() + " " + info.driverInfo() + ")";
    }

    public static boolean guiHidden(Minecraft mc) {
        return mc.gui.hud.isHidden();
    }

    /**
     * Reads the live key state of the current game window each call, not any queued event.
     */
    public static boolean keyDown(int key) {
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), key);
    }

    public static WeighedSoundEvents resolveSound(SoundInstance sound, SoundManager manager) {
        return sound.resolve(manager);
    }

    /** Rebuilds a material with the given sprite and chunk layer. */
    public static BakedQuad.MaterialInfo retexture(BakedQuad.MaterialInfo base, TextureAtlasSprite far, ChunkSectionLayer layer) {
        // Takes the sprite and layer from the arguments and keeps the base's item render type,
        // shade and light emission. The fourth argument is fixed at -1 rather than copied from
        // base.
        return new BakedQuad.MaterialInfo(far, layer, base.itemRenderType(), -1, base.shade(), base.lightEmission());
    }

    public static void rotate(PoseStack poseStack, Quaternionfc rotation) {
        poseStack.mulPose(rotation);
    }

    public static Screen screen(Minecraft mc) {
        return mc.gui.screen();
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        mc.gui.setScreen(screen);
    }

    /**
     * Null when the quad has no diffuse shading; otherwise the face its lighting is taken from.
     */
    public static Direction shadeFace(QuadView quad) {
        return quad.diffuseShade() ? quad.lightFace() : null;
    }
}
