package dev.samp.sampcoasters.hooks.track;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.samp.sampcoasters.client.track.AnchorPeerCurvePick;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Where the crosshair has no block, a hovered curve stands in for it: attacks start and go on at the curve's mining
 * hit, and the middle click picks at its pick-block hit.
 */
@Mixin(Minecraft.class)
public abstract class CurveCrosshair {
    @ModifyExpressionValue(method = {"startAttack", "continueAttack"},
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;hitResult:Lnet/minecraft/world/phys/HitResult;"))
    private HitResult sampcoasters$curveMiningHit(HitResult hit) {
        return hit != null && hit.getType() != HitResult.Type.MISS ? hit : orCrosshair(AnchorPeerCurvePick.syntheticMiningHit((Minecraft) (Object) this), hit);
    }

    @ModifyExpressionValue(method = "pickBlock",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;hitResult:Lnet/minecraft/world/phys/HitResult;"))
    private HitResult sampcoasters$curvePickHit(HitResult hit) {
        return hit != null && hit.getType() != HitResult.Type.MISS ? hit : orCrosshair(AnchorPeerCurvePick.syntheticPickBlockHit((Minecraft) (Object) this), hit);
    }

    private static HitResult orCrosshair(BlockHitResult curve, HitResult crosshair) {
        return curve != null ? curve : crosshair;
    }
}
