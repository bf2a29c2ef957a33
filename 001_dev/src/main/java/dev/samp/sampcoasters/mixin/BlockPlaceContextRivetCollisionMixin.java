/*
 * Wraps BlockPlaceContext.canPlace. Under a rivet collision bypass, the answer depends only on
 * whether the clicked position can be replaced, and the original logic is skipped. Any other
 * context gets the original result.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampcoasters.rivet.RivetPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;

/**
 * When rivet placement bypasses Sable's placement collision, {@link BlockPlaceContext#canPlace} only
 * checks whether the clicked position can be replaced.
 */
@Mixin(BlockPlaceContext.class)
public abstract class BlockPlaceContextRivetCollisionMixin {

    @WrapMethod(method = "canPlace")
    private boolean sampcoasters$bypassSableUnitCollisionOnRivet(Operation<Boolean> original) {
        BlockPlaceContext self = (BlockPlaceContext) (Object) this;
        if (!RivetPlacement.shouldBypassSablePlacementCollision(self)) {
            return original.call();
        }
        BlockPos clicked = self.getClickedPos();
        // True when the context is replacing the clicked block itself, or when the state at the
        // clicked position accepts replacement by this context. The short-circuit skips the level
        // lookup in the first case.
        return self.replacingClickedOnBlock() || self.getLevel().getBlockState(clicked).canBeReplaced(self);
    }
}
