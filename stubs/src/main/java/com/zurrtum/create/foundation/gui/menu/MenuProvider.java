// Stand-in for Create's MenuProvider: opens a Create menu for a player, with extra data for the client's screen.
package com.zurrtum.create.foundation.gui.menu;

import io.netty.buffer.Unpooled;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public interface MenuProvider {
    Component getDisplayName();

    MenuBase<?> createMenu(int id, Inventory inv, Player player, RegistryFriendlyByteBuf extra);

    /**
     * Makes the menu on the server and sets it as the player's open menu (the one open before is closed on the
     * server; the client's screen is replaced); then, as the open-screen packet would, hands the menu type, id, title
     * and a copy of the extra data to the client side, if one is listening; then the menu's content follows.
     */
    static void openHandledScreen(ServerPlayer player, MenuProvider provider) {
        RegistryFriendlyByteBuf extra = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        int id = Opening.NEXT_ID.getAndUpdate(i -> i % 100 + 1);
        if (player.containerMenu != null) player.doCloseContainer();
        MenuBase<?> menu = provider.createMenu(id, player.getInventory(), player, extra);
        player.containerMenu = menu;
        if (Opening.client != null)
            Opening.client.open(menu.type, id, provider.getDisplayName(), extra.copy());
        player.initMenu(menu);
    }

    /** Where opened menus go on the client side of this process. */
    final class Opening {
        static final AtomicInteger NEXT_ID = new AtomicInteger(1);
        public static ClientOpener client;
    }

    @FunctionalInterface
    interface ClientOpener {
        void open(MenuType<?> type, int id, Component title, io.netty.buffer.ByteBuf extra);
    }
}
