// Stand-in for Create's AllMenuScreens: the screen factory of each Create menu type; opens the screen when a menu is
// opened for the player.
package com.zurrtum.create.client;

import com.zurrtum.create.foundation.gui.menu.MenuProvider;
import com.zurrtum.create.foundation.gui.menu.MenuType;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class AllMenuScreens {
    private static final Map<MenuType<?>, ScreenFactory<?, ?>> FACTORIES = new ConcurrentHashMap<>();

    static {
        MenuProvider.Opening.client = AllMenuScreens::open;
    }

    public static <T, S extends Screen> void register(MenuType<T> type, ScreenFactory<T, S> factory) {
        FACTORIES.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    private static void open(MenuType<?> type, int id, Component title, ByteBuf extra) {
        ScreenFactory<Object, ?> factory = (ScreenFactory<Object, ?>) FACTORIES.get(type);
        Minecraft mc = Minecraft.getInstance();
        if (factory == null || mc.player == null)
            return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(extra, mc.player.registryAccess());
        Screen screen = factory.create(mc, (MenuType<Object>) type, id, mc.player.getInventory(), title, buf);
        if (screen != null)
            mc.gui.setScreen(screen);
        if (screen instanceof AbstractContainerScreen<?> menuScreen)
            mc.player.containerMenu = menuScreen.getMenu();
    }

    @FunctionalInterface
    public interface ScreenFactory<T, S extends Screen> {
        S create(Minecraft mc, MenuType<T> type, int id, Inventory inventory, Component title, RegistryFriendlyByteBuf extra);
    }
}
