package dev.samp.sampcoasters.ponder.elements;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.ponder.api.element.AnimatedSceneElement;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.foundation.element.AnimatedSceneElementBase;

import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.client.render.RecordingCoasterBuffer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * A scene element that draws into a retained {@link RecordingCoasterBuffer} and submits it to the
 * {@link SubmitNodeCollector}, visible only once the element has faded in ({@code fade >= 0.0625}).
 */
public abstract class PonderDrawElement extends AnimatedSceneElementBase implements AnimatedSceneElement {
    /**
     * One buffer is kept per element and refilled on every frame that passes the fade check.
     */
    private final RecordingCoasterBuffer buffer = new RecordingCoasterBuffer();

    protected void renderLast(
        EntityRenderDispatcher entities,
        ItemModelResolver items,
        PonderLevel world,
        SubmitNodeCollector collector,
        CameraRenderState cameraState,
        PoseStack ps,
        float fade,
        float pt
    ) {
        // Below 1/16 fade nothing is drawn or submitted, so a fading-out element vanishes before
        // it is fully transparent.
        if (fade >= 0.0625f) {
            draw(world, ps, buffer, pt);
            buffer.submitTo(collector);
        }
    }

    /** Emit this element's geometry into the buffer. */
    protected abstract void draw(PonderLevel world, PoseStack ps, CoasterBuffer buffer, float pt);
}
