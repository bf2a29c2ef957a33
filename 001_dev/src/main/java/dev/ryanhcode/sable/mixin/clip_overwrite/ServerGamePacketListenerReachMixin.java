/*
 * Widens the server's reach check for using an item on a block. A target block in a sub-level
 * counts as reachable when its squared distance, measured through sub-levels by the helper, is
 * under the square of (interaction range + margin + 1).
 */
package dev.ryanhcode.sable.mixin.clip_overwrite;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerGamePacketListenerImpl.class)
public class ServerGamePacketListenerReachMixin {

    /**
     * Allow reaching blocks on subLevels
     */
    @Redirect(method = "handleUseItemOn", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;isWithinBlockInteractionRange(Lnet/minecraft/core/BlockPos;D)Z"))
    private boolean sable$reachWithSubLevels(final ServerPlayer instance, final BlockPos pos, final double v) {
        // The vanilla check runs first, so a position it accepts is never rejected here.
        if (instance.isWithinBlockInteractionRange(pos, v)) return true;
        final Level level = instance.level();
        if (level == null) return false;
        // Example: range 4.5 and margin 1 give a limit of 6.5, so squared distances below 42.25
        // pass.
        final double maxDistance = instance.blockInteractionRange() + v + 1;
        final double distanceSqr = Sable.HELPER.distanceSquaredWithSubLevels(level, instance.getEyePosition(), Vec3.atCenterOf(pos));
        return distanceSqr < maxDistance * maxDistance;
    }
}
