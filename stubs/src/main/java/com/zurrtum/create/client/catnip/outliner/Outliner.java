// Stand-in for Create's catnip Outliner: keyed outlines (lines, boxes, custom) that stay shown while refreshed each tick.
package com.zurrtum.create.client.catnip.outliner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.catnip.render.SuperRenderTypeBuffer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    /** Ticks an outline stays after it was last shown. */
    private static final int KEEP_TICKS = 2;
    private final Map<Object, Entry> outlines = new HashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public Outline.OutlineParams showLine(Object slot, Vec3 start, Vec3 end) {
        LineOutline line = (LineOutline) keep(slot, LineOutline.class::isInstance, LineOutline::new);
        line.start = start;
        line.end = end;
        return line.getParams();
    }

    public Outline.OutlineParams showAABB(Object slot, AABB box) {
        BoxOutline b = (BoxOutline) keep(slot, BoxOutline.class::isInstance, BoxOutline::new);
        b.box = box;
        return b.getParams();
    }

    /** Like showAABB; the stand-in shows the target box at once instead of easing toward it. */
    public Outline.OutlineParams chaseAABB(Object slot, AABB box) {
        return showAABB(slot, box);
    }

    public Outline.OutlineParams showOutline(Object slot, Outline outline) {
        return keep(slot, o -> o == outline, () -> outline).getParams();
    }

    public void remove(Object slot) {
        outlines.remove(slot);
    }

    public void tickOutlines() {
        for (Iterator<Entry> it = outlines.values().iterator(); it.hasNext(); ) {
            Entry e = it.next();
            e.outline.tick();
            if (--e.ticksLeft < 0)
                it.remove();
        }
    }

    public void renderOutlines(Minecraft mc, PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float partialTick) {
        for (Entry e : outlines.values())
            e.outline.render(mc, ms, buffer, camera, partialTick);
    }

    /** The slot's outline if it fits, else a new one put there; either stays shown KEEP_TICKS more ticks. */
    private Outline keep(Object slot, Predicate<Outline> fits, Supplier<Outline> make) {
        Entry e = outlines.get(slot);
        if (e == null || !fits.test(e.outline)) {
            e = new Entry(make.get());
            outlines.put(slot, e);
        }
        e.ticksLeft = KEEP_TICKS;
        return e.outline;
    }

    private static final class Entry {
        final Outline outline;
        int ticksLeft;

        Entry(Outline outline) {
            this.outline = outline;
        }
    }

    /** A line between two points; drawing does nothing in the stand-in. */
    private static final class LineOutline extends Outline {
        Vec3 start, end;

        @Override
        public void render(Minecraft mc, PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float partialTick) {
        }
    }

    /** A box's edges; drawing does nothing in the stand-in. */
    private static final class BoxOutline extends Outline {
        AABB box;

        @Override
        public void render(Minecraft mc, PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float partialTick) {
        }
    }
}
