package dev.samp.sampcoasters.hooks.ride;

import dev.samp.sampcoasters.seat.SampSeats;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a server-side player in their seat while {@link SampSeats} reports them as held
 * by a restraint: their request to stop riding is refused.
 */
@Mixin(Player.class)
public abstract class LockedSeat {

    @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
    private void sampcoasters$stayInLockedSeat(final CallbackInfoReturnable<Boolean> cir) {
        // Only server players are checked, so the server alone enforces the lock and client
        // players keep vanilla's answer.
        if ((Object) this instanceof ServerPlayer player && SampSeats.isHeldByRestraint(player)) {
            // Cancels vanilla's check, so the dismount request is ignored entirely.
            cir.setReturnValue(false);
        }
    }
}
