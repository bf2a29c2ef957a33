// Stand-in for Minecraft's Screen: a GUI screen that keeps its widgets and hands them mouse input.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    private final List<AbstractWidget> children = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Opens at the given size: drops the old widgets and builds them again, then fires Fabric's after-init event. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    public Component getTitle() {
        return title;
    }

    /** One frame of the screen (nothing is drawn; the drawing calls are made): its background, then each widget. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget w : List.copyOf(children)) w.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Drops the widgets and makes them again at the current size. */
    protected void rebuildWidgets() {
        children.clear();
        init();
    }

    /** The live widget list (Fabric's Screens.getWidgets hands it out). */
    public List<AbstractWidget> children() {
        return children;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        for (AbstractWidget w : List.copyOf(children)) if (w.mouseClicked(event, doubled)) return true;
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        for (AbstractWidget w : List.copyOf(children)) w.mouseReleased(event);
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        for (AbstractWidget w : List.copyOf(children)) w.mouseDragged(event, dx, dy);
        return false;
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (AbstractWidget w : List.copyOf(children)) if (w.mouseScrolled(x, y, scrollX, scrollY)) return true;
        return false;
    }
}
