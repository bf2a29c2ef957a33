// Stand-in for Minecraft's PauseScreen: the in-game menu.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    /** The menu's column of buttons: back to game, options, quit (they do nothing here). */
    @Override
    protected void init() {
        String[] keys = {"menu.returnToGame", "menu.options", "menu.returnToMenu"};
        for (int i = 0; i < keys.length; i++) {
            addRenderableWidget(new AbstractWidget(width / 2 - 102, height / 4 + 8 + 24 * i, 204, 20, Component.translatable(keys[i])) { });
        }
    }
}
