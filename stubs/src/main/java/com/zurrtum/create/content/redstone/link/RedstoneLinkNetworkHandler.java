// Stand-in for Create's RedstoneLinkNetworkHandler: per-level wireless redstone networks keyed by a pair of item frequencies.
package com.zurrtum.create.content.redstone.link;

import com.zurrtum.create.catnip.data.Couple;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RedstoneLinkNetworkHandler {
    /** Links reach each other within this many blocks. */
    public static final int RANGE = 256;
    private final Map<Level, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> networks = Collections.synchronizedMap(new WeakHashMap<>());

    public synchronized Set<IRedstoneLinkable> getNetworkOf(Level level, IRedstoneLinkable actor) {
        return networks.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(Level level, IRedstoneLinkable actor) {
        getNetworkOf(level, actor).add(actor);
        updateNetworkOf(level, actor);
    }

    public void removeFromNetwork(Level level, IRedstoneLinkable actor) {
        getNetworkOf(level, actor).remove(actor);
        updateNetworkOf(level, actor);
    }

    /** Each live listener receives the strongest signal among the live transmitters in range; dead links are dropped. */
    public synchronized void updateNetworkOf(Level level, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(level, actor);
        // Only dead links are dropped here; Create also drops links whose position is not loaded.
        network.removeIf(l -> !l.isAlive());
        for (IRedstoneLinkable listener : network) {
            if (!listener.isListening())
                continue;
            int power = 0;
            for (IRedstoneLinkable other : network)
                if (other != listener && !other.isListening() && withinRange(listener, other))
                    power = Math.max(power, other.getTransmittedStrength());
            listener.setReceivedStrength(power);
        }
    }

    /**
     * The range here is fixed at 256 blocks; Create reads the link range from its server config.
     */
    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        return from == to || from.getLocation().distSqr(to.getLocation()) < RANGE * RANGE;
    }

    /** A frequency is the item (with its components) placed in a link's slot. */
    public static final class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);
        private final ItemStack stack;

        private Frequency(ItemStack stack) {
            this.stack = stack;
        }

        public static Frequency of(ItemStack stack) {
            return stack.isEmpty() ? EMPTY : new Frequency(stack.copyWithCount(1));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Frequency f && ItemStack.isSameItemSameComponents(stack, f.stack);
        }

        @Override
        public int hashCode() {
            return stack.getItem().hashCode();
        }
    }
}
