/*
 * On the server, checks whether a projectile's block impact lands on a balloon sub-level. If it
 * does, the balloon is popped and the projectile is discarded instead of running the normal
 * block-hit handling. A shooter who is a server player is awarded balloon_popped.
 */
package dev.samp.sampcoasters.mixin;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.balloon.BalloonRemoval;
import dev.samp.sampcoasters.balloon.BalloonResolve;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
public abstract class ProjectileBalloonPopMixin {
    /**
     * With require = 0, loading continues even if this injection finds no target.
     */
    @Inject(method = "onHitBlock", at = @At("HEAD"), cancellable = true, require = 0)
    private void sampcoasters$popBalloonOnProjectileHit(
            BlockHitResult hit,
            CallbackInfo ci
    ) {
        // The mixin instance is the projectile itself; the mixin class does not extend Projectile,
        // so the cast goes through Object.
        Projectile self = (Projectile) (Object) this;
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        ServerSubLevel balloon = BalloonResolve.findBalloonAtImpact(level, hit);
        if (balloon == null) {
            return;
        }
        if (self.getOwner() instanceof ServerPlayer shooter) {
            SampAdvancements.award(shooter, "balloon_popped");
        }
        BalloonRemoval.pop(level, balloon);
        self.discard();
        // Cancelling skips vanilla onHitBlock, so the discarded projectile does not also run its
        // usual block-impact behaviour.
        ci.cancel();
    }
}
