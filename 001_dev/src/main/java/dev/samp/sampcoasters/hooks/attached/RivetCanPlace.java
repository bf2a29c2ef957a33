package dev.samp.sampcoasters.hooks.attached;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampcoasters.rivet.RivetPlacement;
import dev.samp.sampcoasters.rivet.RivetPlacementCollision;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Shape-aware {@code BlockItem.canPlace} for rivet placements.
 * <p>
 * When {@link RivetPlacement} says the placement bypasses SAMP's placement collision, the original
 * check is skipped: the state must still survive where it goes (if the item requires that), and the
 * collision test is done against the state's own <em>collision shape</em> by
 * {@link RivetPlacementCollision} rather than by the original check.
 */
@Mixin(BlockItem.class)
public abstract class RivetCanPlace {

    @Shadow protected abstract boolean mustSurvive();

    /**
     * WrapMethod replaces the whole canPlace body, so the original check runs only for placements
     * that do not bypass SAMP collision.
     */
    @WrapMethod(method = "canPlace(Lnet/minecraft/world/item/context/BlockPlaceContext;Lnet/minecraft/world/level/block/state/BlockState;)Z")
    private boolean sampcoasters$rivetShapeAwareCanPlace(BlockPlaceContext ctx, BlockState placementState,
            Operation<Boolean> original) {
        if (!RivetPlacement.shouldBypassSampPlacementCollision(ctx)) {
            return original.call(ctx, placementState);
        }
        // Repeats the survival part of the skipped check, and only for items that require the
        // state to survive.
        if (this.mustSurvive() && !placementState.canSurvive(ctx.getLevel(), ctx.getClickedPos())) {
            return false;
        }
        // Any obstruction against the state's own collision shape rejects the placement.
        return !RivetPlacementCollision.hasShapeObstruction(ctx, placementState);
    }
}
