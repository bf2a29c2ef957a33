// Stand-in for Create's AbstractSimiContainerScreen: a container screen whose panel has a set size.
package com.zurrtum.create.client.foundation.gui.menu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractSimiContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected AbstractSimiContainerScreen(T menu, Inventory inv, Component title, int width, int height) {
        super(menu, inv, title);
        imageWidth = width;
        imageHeight = height;
    }

    /** Draws the player inventory's panel at x, y; the stand-in draws nothing. */
    protected void renderPlayerInventory(GuiGraphicsExtractor graphics, int x, int y) {
    }
}
