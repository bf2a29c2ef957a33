/*
 * A timed Ponder instruction that redraws a section highlight on every tick while it runs: an
 * outline box and a line from start to end. Both take a colour that the anchor mode picks from the
 * number of ticks elapsed, so the colour can change over the instruction's life.
 */
package dev.samp.sampcoasters.ponder;

import com.zurrtum.create.client.ponder.foundation.PonderScene;
import com.zurrtum.create.client.ponder.foundation.instruction.TickingInstruction;

import dev.samp.sampcoasters.track.effector.AnchorMode;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SectionOutlineInstruction extends TickingInstruction {
    private final AnchorMode mode;
    private final Object slot;
    private final AABB box;
    private final Vec3 start;
    private final Vec3 end;

    public SectionOutlineInstruction(AnchorMode mode, Object slot, AABB box, Vec3 start, Vec3 end, int ticks) {
        super(false, ticks);
        this.mode = mode;
        this.slot = slot;
        this.box = box;
        this.start = start;
        this.end = end;
    }

    @Override
    public void tick(PonderScene scene) {
        super.tick(scene);
        // totalTicks - remainingTicks is read after super.tick, so it counts ticks elapsed,
        // including this one.
        int color = mode.color(totalTicks - remainingTicks);
        // Reusing the same slot key on each tick refreshes one outline instead of stacking new
        // ones. The line below is keyed by its start point.
        scene.getOutliner().chaseAABB(slot, box).lineWidth(1.0F / 16.0F).colored(color);
        scene.getOutliner().showLine(start, start, end).lineWidth(0.07F).colored(color);
    }
}
