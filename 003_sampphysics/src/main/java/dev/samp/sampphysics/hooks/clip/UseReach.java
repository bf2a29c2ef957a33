package dev.samp.sampphysics.hooks.clip;

import dev.samp.sampphysics.world.PodClips;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * A use on a pod's block reaches it where the pod shows it: the block is given at its place in the zone, far from
 * the player, so the game's reach test alone would refuse it.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class UseReach {
    @Redirect(method = "handleUseItemOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;isWithinBlockInteractionRange(Lnet/minecraft/core/BlockPos;D)Z"))
    private boolean sampphysics$reachPodBlocks(final ServerPlayer player, final BlockPos pos, final double buffer) {
        return PodClips.withinReach(player, pos, buffer);
    }
}
