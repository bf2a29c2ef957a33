// Stand-in for Ponder's PonderInstruction: one step of a scene, ticked while the scene plays.
package com.zurrtum.create.client.ponder.foundation.instruction;

import com.zurrtum.create.client.ponder.foundation.PonderScene;

public abstract class PonderInstruction {
    public boolean isBlocking() {
        return false;
    }

    public abstract boolean isComplete();

    public abstract void tick(PonderScene scene);
}
