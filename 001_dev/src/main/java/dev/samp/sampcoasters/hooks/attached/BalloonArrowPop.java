/*
 * Runs at the head of the projectile's block-hit handler and, on the server only, asks
 * BalloonResolve for a balloon at the impact; when one is found, a player shooter gets an
 * advancement, the balloon is popped, the projectile is discarded and vanilla hit handling is
 * cancelled.
 */
package dev.samp.sampcoasters.hooks.attached;

import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.balloon.BalloonRemoval;
import dev.samp.sampcoasters.balloon.BalloonResolve;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// a projectile hitting a balloon pops it and is consumed.
@Mixin(Projectile.class)
public abstract class BalloonArrowPop {

    @Inject(method = "onHitBlock", at = @At("HEAD"), cancellable = true)
    private void sampcoasters$popBalloonOnProjectileHit(BlockHitResult hit, CallbackInfo ci) {
        Projectile self = (Projectile) (Object) this;
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPod balloon = BalloonResolve.findBalloonAtImpact(level, hit);
        // No balloon at the impact leaves the normal block hit untouched.
        if (balloon == null) {
            return;
        }
        // Projectiles with no owner or a non-player owner still pop the balloon, just without an
        // advancement.
        if (self.getOwner() instanceof ServerPlayer shooter) {
            SampAdvancements.award(shooter, "balloon_popped");
        }
        BalloonRemoval.pop(level, balloon);
        self.discard();
        // Cancelling skips the rest of vanilla onHitBlock for the now-discarded projectile.
        ci.cancel();
    }
}
