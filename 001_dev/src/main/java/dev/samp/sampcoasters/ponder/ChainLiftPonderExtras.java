/*
 * Queues Ponder scene instructions that fade a ChainLiftExtrasElement into and out of a scene over
 * a fixed number of ticks. show adds a fade-in instruction and returns the link that identifies
 * the element. hide needs that link to fade the same element out, so it can only be queued after a
 * show for that element.
 */
package dev.samp.sampcoasters.ponder;

import com.zurrtum.create.client.foundation.ponder.CreateSceneBuilder;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.foundation.instruction.FadeIntoSceneInstruction;
import com.zurrtum.create.client.ponder.foundation.instruction.FadeOutOfSceneInstruction;

import dev.samp.sampcoasters.ponder.elements.ChainLiftExtrasElement;

import net.minecraft.core.Direction;

/**
 * Fade-in/out helper for {@link ChainLiftExtrasElement}.
 */
public final class ChainLiftPonderExtras {

    /**
     * Fade length in ticks, shared by show and hide so both directions take the same time.
     */
    private static final int FADE_TICKS = 15;

    private ChainLiftPonderExtras() {
    }

    public static ElementLink<ChainLiftExtrasElement> show(
        CreateSceneBuilder scene,
        ChainLiftExtrasElement element,
        Direction fadeInFrom
    ) {
        ShowInstruction instruction = new ShowInstruction(FADE_TICKS, fadeInFrom, element);
        scene.addInstruction(instruction);
        // The link is created against the scene being built so that later instructions such as
        // hide can find this element.
        return instruction.createLink(scene.getScene());
    }

    public static void hide(
        CreateSceneBuilder scene,
        ElementLink<ChainLiftExtrasElement> link,
        Direction fadeOutTo
    ) {
        scene.addInstruction(new FadeOutOfSceneInstruction(FADE_TICKS, fadeOutTo, link));
    }

    /**
     * Concrete fade-in instruction that ties the generic base to ChainLiftExtrasElement by
     * reporting its class.
     */
    private static final class ShowInstruction
        extends FadeIntoSceneInstruction<ChainLiftExtrasElement> {

        ShowInstruction(int fadeInTicks, Direction fadeInFrom, ChainLiftExtrasElement element) {
            super(fadeInTicks, fadeInFrom, element);
        }

        @Override
        protected Class<ChainLiftExtrasElement> getElementClass() {
            return ChainLiftExtrasElement.class;
        }
    }
}
