/*
 * Applies to the server's block-break handler the same rule as item use: vanilla check first, then
 * eye-to-block-centre squared distance through sub-levels against (range + margin + 1) squared.
 */
package dev.ryanhcode.sable.mixin.clip_overwrite;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerPlayerGameMode.class)
public class ServerPlayerGameModeBreakReachMixin {
    /**
     * Allow reaching blocks on subLevels
     */
    @Redirect(method = "handleBlockBreakAction", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;isWithinBlockInteractionRange(Lnet/minecraft/core/BlockPos;D)Z"))
    private boolean sable$breakReachWithSubLevels(final ServerPlayer instance, final BlockPos pos, final double v) {
        if (instance.isWithinBlockInteractionRange(pos, v)) return true;

        final Level level = instance.level();
        // With no level there is nothing to measure through, so the widened check fails.
        if (level == null) return false;
        final double maxDistance = instance.blockInteractionRange() + v + 1;
        // Comparing squares avoids a square root; the strict less-than refuses a distance exactly
        // at the limit.
        final double distanceSqr = Sable.HELPER.distanceSquaredWithSubLevels(level, instance.getEyePosition(), Vec3.atCenterOf(pos));
        return distanceSqr < maxDistance * maxDistance;
    }
}
