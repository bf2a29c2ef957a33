// Stand-in for Ponder's FadeIntoSceneInstruction: adds an element to the scene, fading it in from a side.
package com.zurrtum.create.client.ponder.foundation.instruction;

import com.zurrtum.create.client.ponder.api.element.AnimatedSceneElement;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.foundation.PonderScene;

import net.minecraft.core.Direction;

public abstract class FadeIntoSceneInstruction<T extends AnimatedSceneElement> extends TickingInstruction {
    protected final Direction fadeInFrom;
    protected final T element;
    private ElementLink<T> link;

    protected FadeIntoSceneInstruction(int fadeInTicks, Direction fadeInFrom, T element) {
        super(false, fadeInTicks);
        this.fadeInFrom = fadeInFrom;
        this.element = element;
    }

    protected abstract Class<T> getElementClass();

    /** A link by which later instructions find the element once this one has added it. */
    public ElementLink<T> createLink(PonderScene scene) {
        link = new ElementLink<>(getElementClass());
        return link;
    }

    @Override
    public void tick(PonderScene scene) {
        if (remainingTicks == totalTicks) {
            element.setVisible(true);
            if (link != null)
                scene.linkElement(element, link);
        }
        super.tick(scene);
        element.setFade(totalTicks == 0 ? 1 : 1 - remainingTicks / (float) totalTicks);
    }
}
