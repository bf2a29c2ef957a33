// Stand-in for Ponder's AnimatedSceneElement: a scene element that fades in and out.
package com.zurrtum.create.client.ponder.api.element;

import com.zurrtum.create.client.ponder.foundation.PonderScene;

public interface AnimatedSceneElement {
    void setFade(float fade);

    void setVisible(boolean visible);

    void reset(PonderScene scene);
}
