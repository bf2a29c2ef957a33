// Stand-in for Minecraft's GuiGraphicsExtractor: GUI draw calls, dropped here (no window).
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public int guiWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * Every draw method here has an empty body, so nothing is recorded, unlike Minecraft, which
     * adds each call to the frame's GUI render state.
     */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
    }

    public void textWithBackdrop(Font font, Component text, int x, int y, int width, int argb) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
    }
}
