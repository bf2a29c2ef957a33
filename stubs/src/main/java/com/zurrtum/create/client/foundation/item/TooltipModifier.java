// Stand-in for Create's TooltipModifier: extra tooltip lines for an item, registered per item.
package com.zurrtum.create.client.foundation.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public interface TooltipModifier {
    Registry REGISTRY = new Registry();

    void modify(List<Component> tooltip, Player player);

    /** The modifier of each item; Create applies it to the item's tooltip through Fabric's tooltip event. */
    final class Registry {
        private final Map<Item, TooltipModifier> map = new ConcurrentHashMap<>();

        private Registry() {
            ItemTooltipCallback.EVENT.register((stack, lines) -> {
                TooltipModifier modifier = get(stack.getItem());
                if (modifier != null) modifier.modify(lines, Minecraft.getInstance().player);
            });
        }

        public void register(Item item, TooltipModifier modifier) {
            map.put(item, modifier);
        }

        public TooltipModifier get(Item item) {
            return map.get(item);
        }
    }
}
