/*
 * Static forwarders that send client-side calls through one class: camera and screen access, HUD
 * and key state, pose rotation, a quad's shading face, chunk packet coordinates, sound lookup, a
 * GPU description and quad material retexturing. Every method is stateless and self-contained, so
 * they can be called in any order; only altDown builds on another member, keyDown.
 */
package dev.samp.sampcoasters.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;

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

/**
 * Client-side compatibility layer, the counterpart of {@link McCompat}: small static forwarders over the client API.
 */
public final class McClientCompat {
    /**
     * The private constructor blocks instantiation, since the class exposes only static members.
     */
    private McClientCompat() {
    }

    public static Camera camera(final Minecraft mc) {
        return mc.gameRenderer.mainCamera();
    }

    public static Screen screen(final Minecraft mc) {
        return mc.gui.screen();
    }

    public static void setScreen(final Minecraft mc, final Screen screen) {
        mc.gui.setScreen(screen);
    }

    public static boolean guiHidden(final Minecraft mc) {
        return mc.gui.hud.isHidden();
    }

    public static boolean keyDown(final int key) {
        return InputConstants.isKeyDown(key);
    }

    public static boolean altDown() {
        // Either Alt key counts; the right key is polled only when the left one is up, because of
        // short-circuit evaluation.
        return keyDown(InputConstants.KEY_LALT) || keyDown(InputConstants.KEY_RALT);
    }

    public static void rotate(final PoseStack poseStack, final Quaternionfc rotation) {
        poseStack.rotate(rotation);
    }

    public static Direction shadeFace(final QuadView quad) {
        // An explicit shade direction override wins, and the quad's light face is used only when
        // the override is null.
        final Direction override = quad.shadeDirectionOverride();
        return override != null ? override : quad.lightFace();
    }

    public static int chunkX(final ClientboundLevelChunkWithLightPacket packet) {
        return packet.x();
    }

    public static int chunkZ(final ClientboundLevelChunkWithLightPacket packet) {
        return packet.z();
    }

    public static WeighedSoundEvents resolveSound(final SoundInstance sound, final SoundManager manager) {
        return sound.getOrResolve(manager);
    }

    public static WeighedSoundEvents soundEvent(final SoundInstance sound) {
        return sound.getSoundEvent();
    }

    /** Describes the GPU device, or returns an empty string when none is available. */
    public static String gpuName() {
        final GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            // With no device the method returns an empty string instead of null, so callers can
            // concatenate the result without a null check.
            return "";
        }
        final DeviceInfo info = device.getDeviceInfo();
        // The layout is name, then vendor, backend and driver in parentheses, with a comma after
        // the vendor and a single space between backend and driver.
        return info.name() + " (" + info.vendorName() + ", " + info.backendName() + " " + info.driverInfo() + ")";
    }

    /**
     * Clones {@code base} substituting the sprite + chunk layer, with no tint.
     */
    public static BakedQuad.MaterialInfo retexture(
        final BakedQuad.MaterialInfo base,
        final TextureAtlasSprite sprite,
        final ChunkSectionLayer layer
    ) {
        // Every field except sprite, layer and the -1 argument is copied unchanged from base, so
        // render types, shade override and light emission carry over.
        return new BakedQuad.MaterialInfo(
            sprite,
            layer,
            base.itemRenderType(),
            base.itemGlintRenderType(),
            base.itemGlintSpecialRenderType(),
            -1,
            base.shadeDirectionOverride(),
            base.lightEmission()
        );
    }
}
