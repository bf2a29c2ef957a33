package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.zone.Zone;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Every block a level sets in a pod's zone, whoever sets it (a player's placement, a block's own update), is seen to
 * as the library's own writes are: the zone holds the chunk, grows its box to the block, and the physics hears of it.
 */
@Mixin(Level.class)
public abstract class ZoneGrowth {
    @WrapMethod(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z")
    private boolean sampphysics$seenByZone(final BlockPos pos, final BlockState state, final int flags, final int recursionLeft,
                                          final Operation<Boolean> original) {
        return Zone.change((Level) (Object) this, pos, () -> original.call(pos, state, flags, recursionLeft));
    }
}
