/*
 * On the client, refuses item use on a block before vanilla handles it whenever
 * ManagedFakeTrackInteractionBlock reports the targeted position as blocked.
 */
package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.track.anchor.ManagedFakeTrackInteractionBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeFakeTrackUseMixin {
    @Shadow
    @Final
    private Minecraft minecraft;

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void sampcoasters$blockUseOnManagedFakeTrack(
            LocalPlayer player,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Without a client level there is nothing to look up, so the check is skipped and vanilla
        // use proceeds.
        if (minecraft.level != null
                && ManagedFakeTrackInteractionBlock.isBlockedTarget(minecraft.level, hitResult.getBlockPos())) {
            // Setting FAIL and cancelling at HEAD skips the rest of vanilla useItemOn for this
            // click, so none of its normal handling runs.
            cir.setReturnValue(InteractionResult.FAIL);
            cir.cancel();
        }
    }
}
