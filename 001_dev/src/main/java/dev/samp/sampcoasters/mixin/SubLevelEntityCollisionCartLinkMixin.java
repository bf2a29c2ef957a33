/*
 * Adjusts Sable's entity-versus-sub-level collision for coaster carts. Before the first Math.min
 * call in collide, linked neighbour cart sub-levels are pruned from the intersecting set. Where
 * collide asks for the entity's vehicle sub-level, a sub-level that
 * CoasterCartSeatedEntityCollision says to skip is returned in its place, so collide handles it as
 * it handles the entity's own vehicle.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.samp.sampcoasters.track.cart.CoasterCartSeatedEntityCollision;

import it.unimi.dsi.fastutil.objects.ObjectSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SubLevelEntityCollision.class)
public class SubLevelEntityCollisionCartLinkMixin {
    /**
     * The first Math.min call serves only as a point where the intersecting set is in scope as a
     * local; the min itself is left alone.
     */
    @Inject(
            method = "collide",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/Math;min(II)I",
                    ordinal = 0
            )
    )
    private static void sampcoasters$filterLinkedNeighborCarts(
            Entity entity,
            Vec3 collisionMotionMoj,
            Vec3 velocityMotionMoj,
            LevelReusedVectors sink,
            CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> cir,
            @Local ObjectSet<SubLevel> intersecting
    ) {
        CoasterCartSeatedEntityCollision.pruneLinkedNeighborCartSubLevels(entity, intersecting);
    }

    /**
     * remap = false because the target method belongs to Sable, not Minecraft, so it has no mapped
     * name.
     */
    @ModifyExpressionValue(
            method = "collide",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getVehicleSubLevel(Lnet/minecraft/world/entity/Entity;)Ldev/ryanhcode/sable/sublevel/SubLevel;",
                    remap = false)
    )
    private static SubLevel sampcoasters$expandVehicleSubLevelSkip(
            SubLevel vehicleSubLevel,
            Entity entity,
            Vec3 collisionMotionMoj,
            Vec3 velocityMotionMoj,
            LevelReusedVectors sink,
            @Local(ordinal = 1) SubLevel subLevel
    ) {
        // Returning this sub-level as the vehicle gives it whatever handling collide applies to
        // the entity's own vehicle; otherwise the real vehicle sub-level passes through unchanged.
        if (CoasterCartSeatedEntityCollision.shouldSkipEntityCartCollision(entity, subLevel)) {
            return subLevel;
        }
        return vehicleSubLevel;
    }
}
