/*
 * Wraps BlockItem.canPlace for contexts where RivetPlacement says Sable placement collision should
 * be bypassed. For those contexts the vanilla check is replaced by the item's survive check
 * followed by a shape obstruction test. Every other context gets the original result.
 */
package dev.samp.sampcoasters.mixin;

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
 * During rivet placement that bypasses Sable's placement collision, {@link BlockItem#canPlace} only
 * keeps the survive check and replaces the collision check with a shape obstruction check.
 */
@Mixin(BlockItem.class)
public abstract class BlockItemRivetCollisionMixin {

    /**
     * Shadows BlockItem's own flag that decides whether the survive check applies to this item.
     */
    @Shadow protected abstract boolean mustSurvive();

    @WrapMethod(method = "canPlace(Lnet/minecraft/world/item/context/BlockPlaceContext;Lnet/minecraft/world/level/block/state/BlockState;)Z")
    private boolean sampcoasters$rivetShapeAwareCanPlace(
        BlockPlaceContext context,
        BlockState stateForPlacement,
        Operation<Boolean> original
    ) {
        if (!RivetPlacement.shouldBypassSablePlacementCollision(context)) {
            return original.call(context, stateForPlacement);
        }
        // Survival is checked first and returns false early, so the obstruction test only runs for
        // states that can stay at the clicked position.
        if (this.mustSurvive() && !stateForPlacement.canSurvive(context.getLevel(), context.getClickedPos())) {
            return false;
        }
        // Placement is allowed exactly when RivetPlacementCollision finds no shape in the way.
        return !RivetPlacementCollision.hasShapeObstruction(context, stateForPlacement);
    }
}
