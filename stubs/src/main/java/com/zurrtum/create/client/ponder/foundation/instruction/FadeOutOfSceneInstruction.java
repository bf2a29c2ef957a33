// Stand-in for Ponder's FadeOutOfSceneInstruction: fades a linked element out toward a side, then hides it.
package com.zurrtum.create.client.ponder.foundation.instruction;

import com.zurrtum.create.client.ponder.api.element.AnimatedSceneElement;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.foundation.PonderScene;

import net.minecraft.core.Direction;

public class FadeOutOfSceneInstruction<T extends AnimatedSceneElement> extends TickingInstruction {
    protected final Direction fadeOutTo;
    private final ElementLink<T> link;

    public FadeOutOfSceneInstruction(int fadeOutTicks, Direction fadeOutTo, ElementLink<T> link) {
        super(false, fadeOutTicks);
        this.fadeOutTo = fadeOutTo;
        this.link = link;
    }

    @Override
    public void tick(PonderScene scene) {
        super.tick(scene);
        scene.runWith(link, e -> {
            e.setFade(totalTicks == 0 ? 0 : remainingTicks / (float) totalTicks);
            if (remainingTicks == 0)
                e.setVisible(false);
        });
    }
}
