/*
 * Injected at the tail of vanilla Gui.extractRenderState, so everything here is added after the
 * vanilla HUD has been extracted. Each frame it fetches the client and returns at once if the GUI
 * is hidden. Otherwise it walks a fixed priority chain of shouldShow checks and draws the first
 * panel that matches. It then always hands off to the track placement overlay.
 */
package dev.samp.sampcoasters.hooks.render;

import dev.samp.sampcoasters.client.cart.CoasterCartEditHud;
import dev.samp.sampcoasters.client.item.RivetPlacementHud;
import dev.samp.sampcoasters.client.track.BezierHandleDragManager;
import dev.samp.sampcoasters.client.track.CoasterTrackPlacementOverlayRenderer;
import dev.samp.sampcoasters.client.track.CoasterTrackPlacementSmoothHud;
import dev.samp.sampcoasters.compat.McClientCompat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the coaster editing and placement HUDs on top of the vanilla HUD.
 */
@Mixin(Gui.class)
public abstract class HudOverlays {

    /**
     * Shows at most one of the edit / placement panels (first match wins), then the
     * track placement overlay. Nothing is drawn while the GUI is hidden.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void sampcoasters$wrenchEditHud(
            final GuiGraphicsExtractor guiGraphics, final DeltaTracker deltaTracker, final CallbackInfo ci) {
        // The client singleton is fetched once and passed to every check and render helper below.
        final Minecraft mc = Minecraft.getInstance();
        if (McClientCompat.guiHidden(mc)) {
            return;
        }
        // The order of this chain sets priority: snap hint, then anchor status, then rivet
        // placement, then cart edit, then smooth placement. If both the snap hint and the cart
        // edit HUD report true, only the snap hint is drawn.
        if (BezierHandleDragManager.shouldShowBezierSnapControlHint()) {
            BezierHandleDragManager.renderBezierSnapControlHintHud(mc, guiGraphics);
        } else if (BezierHandleDragManager.shouldShowBezierEditAnchorStatusHud(mc)) {
            BezierHandleDragManager.renderBezierEditAnchorStatusHud(mc, guiGraphics);
        } else if (RivetPlacementHud.shouldShow(mc)) {
            RivetPlacementHud.render(mc, guiGraphics);
        } else if (CoasterCartEditHud.shouldShow(mc)) {
            CoasterCartEditHud.render(mc, guiGraphics);
        } else if (CoasterTrackPlacementSmoothHud.shouldShow()) {
            CoasterTrackPlacementSmoothHud.render(mc, guiGraphics);
        }
        // The overlay is called outside the chain, so it runs even when one of the panels above
        // was drawn.
        CoasterTrackPlacementOverlayRenderer.render(mc, guiGraphics);
    }
}
