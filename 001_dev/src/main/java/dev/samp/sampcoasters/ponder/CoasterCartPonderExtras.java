/*
 * Queues Ponder instructions that bring a CoasterCartExtrasElement into a scene and take it out
 * again, either fading over 15 ticks from or toward a given direction or with zero ticks, and that
 * toggle its coupler. Both show methods return an ElementLink. hide, hideImmediately and
 * setCouplerVisible all act through such a link, so they must be queued after a show for the same
 * element.
 */
package dev.samp.sampcoasters.ponder;

import com.zurrtum.create.client.foundation.ponder.CreateSceneBuilder;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.foundation.PonderScene;
import com.zurrtum.create.client.ponder.foundation.instruction.FadeIntoSceneInstruction;
import com.zurrtum.create.client.ponder.foundation.instruction.FadeOutOfSceneInstruction;

import dev.samp.sampcoasters.ponder.elements.CoasterCartExtrasElement;

import java.util.function.Consumer;

import net.minecraft.core.Direction;

/**
 * Fade-in/out helper for {@link CoasterCartExtrasElement}.
 */
public final class CoasterCartPonderExtras {

    private static final int FADE_TICKS = 15;

    private CoasterCartPonderExtras() {
    }

    public static ElementLink<CoasterCartExtrasElement> show(
        CreateSceneBuilder scene,
        CoasterCartExtrasElement element,
        Direction fadeInFrom
    ) {
        ShowInstruction instruction = new ShowInstruction(FADE_TICKS, fadeInFrom, element);
        scene.addInstruction(instruction);
        return instruction.createLink(scene.getScene());
    }

    public static ElementLink<CoasterCartExtrasElement> showImmediately(
        CreateSceneBuilder scene,
        CoasterCartExtrasElement element
    ) {
        // Zero fade ticks show the element without a fade; DOWN is passed only because the
        // constructor requires a direction.
        ShowInstruction instruction = new ShowInstruction(0, Direction.DOWN, element);
        scene.addInstruction(instruction);
        return instruction.createLink(scene.getScene());
    }

    public static void hide(
        CreateSceneBuilder scene,
        ElementLink<CoasterCartExtrasElement> link,
        Direction fadeOutTo
    ) {
        scene.addInstruction(new FadeOutOfSceneInstruction(FADE_TICKS, fadeOutTo, link));
    }

    public static void hideImmediately(
        CreateSceneBuilder scene,
        ElementLink<CoasterCartExtrasElement> link
    ) {
        // Zero ticks remove the element without a fade; DOWN only fills the required direction
        // argument.
        scene.addInstruction(new FadeOutOfSceneInstruction(0, Direction.DOWN, link));
    }

    public static void setCouplerVisible(
        CreateSceneBuilder scene,
        ElementLink<CoasterCartExtrasElement> link,
        boolean visible
    ) {
        // The cast selects the Consumer<PonderScene> form of addInstruction. The lambda runs when
        // the scene reaches this step and reaches the element through the link with runWith.
        scene.addInstruction((Consumer<PonderScene>) ponderScene -> ponderScene.runWith(
            link,
            extras -> extras.setCouplerVisible(visible)
        ));
    }

    /**
     * Concrete fade-in instruction that ties the generic base to CoasterCartExtrasElement; both
     * show and showImmediately create it.
     */
    private static final class ShowInstruction
        extends FadeIntoSceneInstruction<CoasterCartExtrasElement> {

        ShowInstruction(int fadeInTicks, Direction fadeInFrom, CoasterCartExtrasElement element) {
            super(fadeInTicks, fadeInFrom, element);
        }

        @Override
        protected Class<CoasterCartExtrasElement> getElementClass() {
            return CoasterCartExtrasElement.class;
        }
    }
}
