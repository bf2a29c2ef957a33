/*
 * Guards Create's client track placement tick for coaster track items. The HEAD hook cancels the
 * whole tick when either hand holds a CoasterTrackItem. The second hook runs right after
 * tryConnect's result is assigned. It reads TrackPlacement.cached through the accessor and cancels
 * the rest of the tick when that info lacks its first end or first axis.
 */
package dev.samp.sampcoasters.mixin;

import com.zurrtum.create.client.content.trains.track.TrackPlacementClient;
import com.zurrtum.create.content.trains.track.TrackPlacement;

import dev.samp.sampcoasters.track.CoasterTrackItem;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TrackPlacementClient.class)
public class TrackPlacementClientTickCoasterMixin {

    @Inject(method = "clientTick", at = @At("HEAD"), cancellable = true)
    private static void sampcoasters$skipCreateClientTickForCoasterItem(
        final Minecraft mc,
        final CallbackInfo ci
    ) {
        // With no player, the tick runs unchanged.
        if (mc.player != null) {
            if (mc.player.getMainHandItem().getItem() instanceof CoasterTrackItem || mc.player.getOffhandItem()
                .getItem() instanceof CoasterTrackItem) {
                ci.cancel();
            }
        }
    }

    /**
     * INVOKE_ASSIGN places this hook just after tryConnect's return value is stored, so the check
     * sees what that call left in TrackPlacement.cached.
     */
    @Inject(
        method = "clientTick",
        at = @At(
            value = "INVOKE_ASSIGN",
            target = "Lcom/zurrtum/create/content/trains/track/TrackPlacement;tryConnect(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/item/ItemStack;ZZ)Lcom/zurrtum/create/content/trains/track/TrackPlacement$PlacementInfo;"
        ),
        cancellable = true
    )
    private static void sampcoasters$abortClientTickIfTryConnectMissingPreview(
        final Minecraft mc,
        final CallbackInfo ci
    ) {
        // With no cached info there is nothing to check, so the tick continues.
        if (TrackPlacement.cached == null) {
            return;
        }
        // The cast goes through Object because PlacementInfo does not implement the accessor
        // interface at compile time; the mixin adds it at runtime.
        TrackPlacementInfoCoasterAccessor access = (TrackPlacementInfoCoasterAccessor) (Object) TrackPlacement.cached;
        // A missing end1 or axis1 cancels the remainder of the tick, so nothing after tryConnect
        // in that tick runs.
        if (access.sc$getEnd1() == null || access.sc$getAxis1() == null) {
            ci.cancel();
        }
    }
}
