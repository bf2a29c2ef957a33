// Stand-in for Ponder's PonderScene: a scene's world, outliner and linked elements.
package com.zurrtum.create.client.ponder.foundation;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PonderScene {
    private final PonderLevel level;
    private final Outliner outliner = new Outliner();
    private final Map<UUID, Object> linked = new HashMap<>();

    public PonderScene(PonderLevel level) {
        this.level = level;
    }

    public PonderLevel getLevel() {
        return level;
    }

    public Outliner getOutliner() {
        return outliner;
    }

    public void linkElement(Object element, ElementLink<?> link) {
        linked.put(link.getId(), element);
    }

    /** Runs {@code action} on the linked element, if it is in the scene. */
    public <T> void runWith(ElementLink<T> link, Consumer<T> action) {
        Object element = linked.get(link.getId());
        if (element != null)
            action.accept(link.cast(element));
    }

    /** The first non-air block along the ray, in steps of 1/16 block, as its item and position; empty and null if none. */
    public Pair<ItemStack, BlockPos> rayTraceScene(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        int steps = Math.max(1, (int) Math.ceil(d.length() * 16));
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.add(d.scale(i / (double) steps)));
            BlockState state = level.getBlockState(pos);
            if (!state.isAir())
                return Pair.of(new ItemStack(state.getBlock().asItem()), pos);
        }
        return Pair.of(ItemStack.EMPTY, null);
    }
}
