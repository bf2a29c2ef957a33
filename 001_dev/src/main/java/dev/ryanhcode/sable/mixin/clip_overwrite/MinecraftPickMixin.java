/*
 * Wraps the player's hit-result raycast in the client pick step with a pose supplier pushed on the
 * current level. For that one call, the supplier maps each sub-level to its render pose at the
 * frame's partial tick. Levels without the pose-provider extension get the raycast unchanged.
 */
package dev.ryanhcode.sable.mixin.clip_overwrite;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Minecraft.class)
public class MinecraftPickMixin {
    /**
     * While pick runs, push the renderPose supplier so any raycast inside
     * {@link LocalPlayer#raycastHitResult(float, Entity)} uses the sub-level's rendered (interpolated)
     * pose rather than the logical pose.
     */
    @WrapOperation(method = "pick(F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;raycastHitResult(FLnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/phys/HitResult;"))
    private HitResult sable$wrapPickWithSubLevelPose(final LocalPlayer player, final float partialTick, final Entity entity, final Operation<HitResult> original) {
        // The client level may be null or lack the extension; instanceof is then false and the
        // plain call at the end runs.
        final Level level = Minecraft.getInstance().level;
        if (level instanceof LevelPoseProviderExtension ext) {
            // The lambda captures the same partialTick handed to the raycast, so hits match the
            // frame being drawn.
            ext.sable$pushPoseSupplier(s -> ((ClientSubLevel) s).renderPose(partialTick));
            try {
                return original.call(player, partialTick, entity);
            } finally {
                // Popping in finally keeps push and pop balanced even when the raycast throws, so
                // later raycasts stop using the render pose.
                ext.sable$popPoseSupplier();
            }
        }
        return original.call(player, partialTick, entity);
    }
}
