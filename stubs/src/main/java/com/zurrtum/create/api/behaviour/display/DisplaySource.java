// Stand-in for Create's DisplaySource: something a Display Link reads text from, and which block entities offer which sources.
package com.zurrtum.create.api.behaviour.display;

import com.zurrtum.create.content.redstone.displayLink.DisplayLinkContext;
import com.zurrtum.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class DisplaySource {
    public static final ByType BY_BLOCK_ENTITY = new ByType();

    /** The lines to show on a target of the given size. */
    public abstract List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats);

    public boolean allowsLabeling(DisplayLinkContext context) {
        return false;
    }

    /** How often, in ticks, a link refreshes this source on its own. */
    public int getPassiveRefreshTicks() {
        return 100;
    }

    /** The sources offered by block entities of each type, in order added. */
    public static final class ByType {
        private final Map<BlockEntityType<?>, List<DisplaySource>> map = new HashMap<>();

        public synchronized void add(BlockEntityType<?> type, DisplaySource source) {
            map.computeIfAbsent(type, t -> new ArrayList<>()).add(source);
        }

        public synchronized List<DisplaySource> get(BlockEntityType<?> type) {
            return List.copyOf(map.getOrDefault(type, List.of()));
        }
    }
}
