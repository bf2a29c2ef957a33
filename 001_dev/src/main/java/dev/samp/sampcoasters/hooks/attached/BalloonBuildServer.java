package dev.samp.sampcoasters.hooks.attached;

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

/**
 * Server half of the balloon build check: an item use that {@link BalloonPopInteraction} says would
 * build on a balloon is handed to it on the server and rejected.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class BalloonBuildServer {

    /**
     * Runs at HEAD so a build onto a balloon is refused before vanilla tries to use the item on
     * the block.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void sampcoasters$blockBuildOnBalloon(ServerPlayer player, Level level, ItemStack stack,
            InteractionHand hand, BlockHitResult hitResult, CallbackInfoReturnable<InteractionResult> cir) {
        if (BalloonPopInteraction.blockBuildOnBalloon(level, hitResult, stack)) {
            // The parameter is typed Level; only a ServerLevel gets the build handed off, but FAIL
            // is returned either way.
            if (level instanceof ServerLevel serverLevel) {
                BalloonPopInteraction.handleBuildOnBalloon(serverLevel, hitResult);
            }
            // Setting a return value on a cancellable injector also cancels the rest of useItemOn.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
