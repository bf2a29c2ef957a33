package dev.samp.sampcoasters.hooks.attached;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampcoasters.rivet.RivetPlacement;

import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@code BlockPlaceContext.canPlace} for rivet placements.
 * <p>
 * When {@link RivetPlacement} says the placement bypasses SAMP's placement collision, the original
 * check is skipped and the placement is allowed wherever the clicked block is being replaced or the
 * block at the clicked position can be replaced.
 */
@Mixin(BlockPlaceContext.class)
public abstract class RivetPlaceRoom {

    /**
     * For bypassed placements the original check is never called; the result depends only on
     * whether the clicked position can be replaced.
     */
    @WrapMethod(method = "canPlace")
    private boolean sampcoasters$bypassSampUnitCollisionOnRivet(Operation<Boolean> original) {
        BlockPlaceContext ctx = (BlockPlaceContext) (Object) this;
        if (!RivetPlacement.shouldBypassSampPlacementCollision(ctx)) {
            return original.call();
        }
        // Replaceable - no SAMP collision question to ask.
        if (ctx.replacingClickedOnBlock()
            || ctx.getLevel().getBlockState(ctx.getClickedPos()).canBeReplaced(ctx)) {
            return true;
        }
        // Neither replacement case holds, so a rivet placement is refused here without consulting
        // the original check.
        return false;
    }
}
