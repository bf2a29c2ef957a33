/*
 * At the end of HUD render-state extraction, draws at most one coaster HUD, chosen as the first
 * match in a fixed priority order. The order is: bezier snap hint, bezier edit anchor status,
 * rivet placement, cart edit, then track placement smoothing. The track placement overlay is drawn
 * afterwards whichever HUD matched. When the GUI is hidden, nothing is drawn.
 */
package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.client.cart.CoasterCartEditHud;
import dev.samp.sampcoasters.client.item.RivetPlacementHud;
import dev.samp.sampcoasters.client.track.BezierHandleDragManager;
import dev.samp.sampcoasters.client.track.CoasterTrackPlacementOverlayRenderer;
import dev.samp.sampcoasters.client.track.CoasterTrackPlacementSmoothHud;
import dev.samp.sampcoasters.compat.McClientCompat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders one of the coaster edit/placement HUDs, then the track placement overlay (client only). */
@Mixin(Hud.class)
public class GuiWrenchHudMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void sampcoasters$wrenchEditHud(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // A hidden GUI returns before both the HUD chain and the overlay.
        if (McClientCompat.guiHidden(mc)) return;
        // The else-if order decides which HUD wins when several would show, so reordering these
        // branches changes what the player sees.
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
        // This call sits outside the chain, so the overlay is drawn after whichever HUD ran, or on
        // its own when none did.
        CoasterTrackPlacementOverlayRenderer.render(mc, guiGraphics);
    }
}
