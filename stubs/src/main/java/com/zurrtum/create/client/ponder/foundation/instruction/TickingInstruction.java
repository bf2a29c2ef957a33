// Stand-in for Ponder's TickingInstruction: an instruction that runs for a number of ticks.
package com.zurrtum.create.client.ponder.foundation.instruction;

import com.zurrtum.create.client.ponder.foundation.PonderScene;

public abstract class TickingInstruction extends PonderInstruction {
    private final boolean blocking;
    protected int totalTicks;
    protected int remainingTicks;

    protected TickingInstruction(boolean blocking, int ticks) {
        this.blocking = blocking;
        totalTicks = remainingTicks = ticks;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    @Override
    public void tick(PonderScene scene) {
        if (remainingTicks > 0)
            remainingTicks--;
    }

    @Override
    public boolean isComplete() {
        return remainingTicks <= 0;
    }
}
