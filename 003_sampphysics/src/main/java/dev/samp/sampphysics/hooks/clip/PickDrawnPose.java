package dev.samp.sampphysics.hooks.clip;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.world.PodClips;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While the client picks what is under the crosshair, its rays see each pod where the frame draws it (the pose
 * blended to the frame's fraction of a tick) rather than at its last tick's pose.
 */
@Mixin(Minecraft.class)
public abstract class PickDrawnPose {
    @WrapOperation(method = "pick(F)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;raycastHitResult(FLnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/phys/HitResult;"))
    private HitResult sampphysics$pickDrawnPods(final LocalPlayer player, final float partialTick, final Entity camera,
                                               final Operation<HitResult> original) {
        return PodClips.whileDrawn(partialTick, () -> original.call(player, partialTick, camera));
    }
}
