// Stand-in for Ponder's AnimatedSceneElementBase: fade and visibility of an animated element.
package com.zurrtum.create.client.ponder.foundation.element;

import com.zurrtum.create.client.ponder.api.element.AnimatedSceneElement;
import com.zurrtum.create.client.ponder.foundation.PonderScene;

public abstract class AnimatedSceneElementBase implements AnimatedSceneElement {
    protected float fade;
    protected boolean visible = true;

    @Override
    public void setFade(float fade) {
        this.fade = fade;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void reset(PonderScene scene) {
        fade = 0;
        visible = true;
    }
}
