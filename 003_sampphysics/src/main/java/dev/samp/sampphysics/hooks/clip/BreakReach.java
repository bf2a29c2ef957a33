package dev.samp.sampphysics.hooks.clip;

import dev.samp.sampphysics.world.PodClips;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Breaking a pod's block reaches it where the pod shows it, as {@link UseReach} does for a use.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class BreakReach {
    @Redirect(method = "handleBlockBreakAction", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;isWithinBlockInteractionRange(Lnet/minecraft/core/BlockPos;D)Z"))
    private boolean sampphysics$reachPodBlocks(final ServerPlayer player, final BlockPos pos, final double buffer) {
        return PodClips.withinReach(player, pos, buffer);
    }
}
