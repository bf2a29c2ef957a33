// Stand-in for Minecraft's AbstractContainerScreen: a screen over a container menu, with its panel bounds.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public T getMenu() {
        return menu;
    }

    /** Where the panel's top left corner is; slot positions count from it. */
    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** A click goes to the widgets first, then to the slot under the mouse (with Shift held: a quick move). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (super.mouseClicked(event, doubled)) return true;
        for (Slot slot : menu.slots) {
            double x = event.x() - leftPos - slot.x, y = event.y() - topPos - slot.y;
            if (x < -1 || y < -1 || x >= 17 || y >= 17) continue;
            boolean shift = (event.buttonInfo().modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
            slotClicked(slot, slot.index, event.button(), shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            return true;
        }
        return false;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    /** Closing the screen closes its menu on both sides. */
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    protected void extractTooltip(GuiGraphicsExtractor graphics, int x, int y) {
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return List.of(stack.getHoverName());
    }
}
