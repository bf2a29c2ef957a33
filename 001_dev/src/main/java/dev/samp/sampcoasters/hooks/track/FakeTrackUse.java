/*
 * Makes useItemOn return FAIL at its head when ManagedFakeTrackInteractionBlock reports the
 * targeted block position as blocked, so the original method body never runs for that target.
 * Other targets proceed normally, and nothing is blocked while the client has no level.
 */
package dev.samp.sampcoasters.hooks.track;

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
public abstract class FakeTrackUse {
    /**
     * Shadow of the client instance the game mode already holds, used to reach the current level.
     */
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
        if (minecraft.level == null) return;
        if (ManagedFakeTrackInteractionBlock.isBlockedTarget(minecraft.level, hitResult.getBlockPos())) {
            // Setting a return value on a cancellable HEAD inject skips the whole original method.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
