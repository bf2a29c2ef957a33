package dev.samp.sampcoasters.hooks.track;

import com.zurrtum.create.client.content.trains.track.TrackPlacementClient;
import com.zurrtum.create.content.trains.track.TrackPlacement;

import dev.samp.sampcoasters.track.CoasterTrackItem;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side hooks into Create's track placement tick.
 * <p>
 * Skips the tick while a coaster track item is held, and aborts it when the cached
 * placement preview is missing its first end or axis.
 */
@Mixin(TrackPlacementClient.class)
public abstract class PlacementTick {

    /**
     * Runs before anything else in clientTick, so cancelling here skips Create's whole placement
     * tick for that frame.
     */
    @Inject(method = "clientTick", at = @At("HEAD"), cancellable = true)
    private static void sampcoasters$skipCreateClientTickForCoasterItem(Minecraft mc, CallbackInfo ci) {
        // Create's placement tick is skipped entirely while a coaster track item is in either hand.
        if (mc.player != null
                && (mc.player.getMainHandItem().getItem() instanceof CoasterTrackItem
                || mc.player.getOffhandItem().getItem() instanceof CoasterTrackItem)) {
            ci.cancel();
        }
    }


    /**
     * INVOKE_ASSIGN fires right after tryConnect returns and its result is stored, so
     * TrackPlacement.cached is read after this tick's connection attempt.
     */
    @Inject(
            method = "clientTick", cancellable = true,
            at = @At(
                    value = "INVOKE_ASSIGN",
                    target = "Lcom/zurrtum/create/content/trains/track/TrackPlacement;tryConnect(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/item/ItemStack;ZZ)Lcom/zurrtum/create/content/trains/track/TrackPlacement$PlacementInfo;"
            )
    )
    private static void sampcoasters$abortClientTickIfTryConnectMissingPreview(Minecraft mc, CallbackInfo ci) {
        TrackPlacement.PlacementInfo cached = TrackPlacement.cached;

        // With no cached preview, the tick continues unchanged.
        if (cached != null) {
            // A preview lacking its first end or axis stops the rest of clientTick for this frame.
            if (cached.end1 == null || cached.axis1 == null) {
                ci.cancel();
            }
        }
    }
}
