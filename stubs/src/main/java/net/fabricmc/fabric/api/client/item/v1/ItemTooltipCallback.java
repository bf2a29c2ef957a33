// Stand-in for Fabric API's ItemTooltipCallback: every listener may add lines to an item's tooltip as it is built.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = EventFactory.createArrayBacked(ItemTooltipCallback.class,
        listeners -> (stack, lines) -> {
            for (ItemTooltipCallback l : listeners) l.getTooltip(stack, lines);
        });

    void getTooltip(ItemStack stack, List<Component> lines);
}
