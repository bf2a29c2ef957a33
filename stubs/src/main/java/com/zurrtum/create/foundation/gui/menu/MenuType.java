// Stand-in for Create's MenuType: makes a menu for a content holder, and a screen around it on the client.
package com.zurrtum.create.foundation.gui.menu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

@FunctionalInterface
public interface MenuType<T> {
    MenuBase<T> create(int id, Inventory inv, T contentHolder);

    @SuppressWarnings("unchecked")
    default <M extends MenuBase<T>, S> S create(ScreenFactory<M, S> factory, int id, Inventory inv, Component title, T contentHolder) {
        return factory.create((M) create(id, inv, contentHolder), inv, title);
    }

    @FunctionalInterface
    interface ScreenFactory<M, S> {
        S create(M menu, Inventory inv, Component title);
    }
}
