package dev.samp.sampphysics.hooks.clip;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampphysics.world.PodClips;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A level's clip also sees the blocks of its pods: the nearer of the world's hit and a pod's wins, a pod's given at
 * its place in the pod's zone. Other block getters (chunks, zone views) clip as before.
 */
@Mixin(BlockGetter.class)
public interface PodClip {
    @ModifyReturnValue(method = "clip", at = @At("RETURN"))
    private BlockHitResult sampphysics$seePods(final BlockHitResult world, final ClipContext clip) {
        return this instanceof final Level level ? PodClips.nearest(level, clip, world) : world;
    }
}
