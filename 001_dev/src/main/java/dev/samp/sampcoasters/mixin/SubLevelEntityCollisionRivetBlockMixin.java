/*
 * Intercepts the sub-level entity collision shape lookup so that rivet blocks answer with their
 * own collision shape, computed against a collision context built from the colliding entity. Any
 * other block state falls through to the normal lookup, because the return value is set only for
 * rivets.
 */
package dev.samp.sampcoasters.mixin;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.physics.impl.SubLevelEntityCollisionContext;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.ryanhcode.sable.util.LevelAccelerator;
import dev.samp.sampcoasters.SampCoastersBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SubLevelEntityCollision.class)
public class SubLevelEntityCollisionRivetBlockMixin {

    @Inject(method = "getSubLevelEntityCollisionShape", at = @At("HEAD"), cancellable = true)
    private static void sampcoasters$rivetBlockEntityCollisionShape(
        final Entity entity,
        final Vector3dc boundsCenter,
        final Pose3dc subLevelPose,
        final BlockState state,
        final LevelAccelerator level,
        final BlockPos pos,
        final LevelReusedVectors sink,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        // Setting a return value at HEAD skips the rest of the original method, so for rivets the
        // pose, bounds centre and reusable vector sink go unused.
        if (state.is((Block) SampCoastersBlocks.RIVET.get())) {
            // Level and pos are passed exactly as received, and subLevelPose is not applied here.
            cir.setReturnValue(state.getCollisionShape(level, pos, new SubLevelEntityCollisionContext(entity)));
        }
    }
}
