/*
 * Guards item use against a block on the server. When BalloonPopInteraction reports that the click
 * would build onto a balloon, the hit is handed to that class on a server level and the use is
 * refused.
 */
package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.balloon.BalloonPopInteraction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public class ServerPlayerGameModeBalloonBuildMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void sampcoasters$blockBuildOnBalloon(
            ServerPlayer player,
            Level level,
            ItemStack stack,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        if (!BalloonPopInteraction.blockBuildOnBalloon(level, hitResult, stack)) {
            return;
        }
        // The level parameter is typed as Level, so the balloon handling runs only for a
        // ServerLevel, while the use is refused either way.
        if (level instanceof ServerLevel serverLevel) {
            BalloonPopInteraction.handleBuildOnBalloon(serverLevel, hitResult);
        }
        // Cancelling at HEAD with FAIL skips vanilla useItemOn, so neither the block's use action
        // nor the item's placement runs.
        cir.setReturnValue(InteractionResult.FAIL);
        cir.cancel();
    }
}
