// Stand-in for Create's catnip AbstractSimiWidget: a widget with a tooltip list and a click callback.
package com.zurrtum.create.client.catnip.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSimiWidget extends AbstractWidget {
    protected final List<Component> toolTip = new ArrayList<>();
    protected Runnable onClick = () -> {
    };

    protected AbstractSimiWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractSimiWidget> T withCallback(Runnable callback) {
        onClick = callback;
        return (T) this;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    public void tick() {
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        onClick.run();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        doRender(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void doRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks);
}
