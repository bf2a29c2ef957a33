/*
 * Renders coaster cart outlines and overlay outlines through a single Outline instance that
 * keepAlive re-shows in the outliner under a fixed key. They can also be drawn earlier in the
 * frame by renderBeforeWater, which uses its own buffer. The drawnEarly flag links the two paths:
 * an early draw sets it, and the next outliner render clears it and returns without drawing, so
 * the same geometry is not drawn twice in one frame.
 */
package dev.samp.sampcoasters.client.cart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outline;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.catnip.render.DefaultSuperRenderTypeBuffer;
import com.zurrtum.create.client.catnip.render.SuperRenderTypeBuffer;

import dev.samp.sampcoasters.client.track.CoasterOverlayOutliner;
import dev.samp.sampcoasters.compat.McClientCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Draws cart outlines either before water or from the outliner pass; a frame already drawn
 * early skips the outliner pass once.
 */
public final class CoasterCartRenderHook extends Outline {

    private static final CoasterCartRenderHook INSTANCE = new CoasterCartRenderHook();
    private static final CoasterCartOutline RENDERER = new CoasterCartOutline();
    /**
     * Created lazily on the first early draw and reused afterwards.
     */
    private static DefaultSuperRenderTypeBuffer earlyBuffer;
    private static boolean drawnEarly;

    public static void keepAlive() {
        Outliner.getInstance().showOutline("sc_coaster_carts", INSTANCE);
    }

    public static void renderBeforeWater(Minecraft mc) {
        if (mc.level == null) {
            return;
        }
        if (earlyBuffer == null) {
            earlyBuffer = new DefaultSuperRenderTypeBuffer();
        }
        Vec3 camera = McClientCompat.camera(mc).position();
        float partialTick = AnimationTickHolder.getPartialTicks();
        RENDERER.draw(mc, new PoseStack(), earlyBuffer::getBuffer, camera, partialTick);
        CoasterOverlayOutliner.INSTANCE.renderOutlines(mc, new PoseStack(), earlyBuffer, camera, partialTick);
        // Flushes the buffered geometry right away, before water, rather than leaving it for the
        // outliner pass.
        earlyBuffer.draw();
        drawnEarly = true;
    }

    @Override
    public void render(Minecraft mc, PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float partialTick) {
        // Clearing the flag skips exactly one outliner pass per early draw; if renderBeforeWater
        // is never called, every pass draws.
        if (drawnEarly) {
            drawnEarly = false;
            return;
        }
        RENDERER.draw(mc, ms, buffer::getBuffer, camera, partialTick);
        CoasterOverlayOutliner.INSTANCE.renderOutlines(mc, ms, buffer, camera, partialTick);
    }
}
