// Stand-in for Create's TooltipModifier: extra tooltip lines for an item, registered per item.
package com.zurrtum.create.client.foundation.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public interface TooltipModifier {
    Registry REGISTRY = new Registry();

    void modify(List<Component> tooltip, Player player);

    /** The modifier of each item. */
    final class Registry {
        private final Map<Item, TooltipModifier> map = new ConcurrentHashMap<>();

        public void register(Item item, TooltipModifier modifier) {
            map.put(item, modifier);
        }

        public TooltipModifier get(Item item) {
            return map.get(item);
        }
    }
}
