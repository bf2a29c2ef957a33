/*
 * Makes Create's tryConnect refuse every connection attempt made with a coaster track item,
 * returning placement info marked too jumbly for the coaster material. On the client it reuses
 * Create's hover cache: if position, item, maximise flag and look angle all match the last call,
 * the cached info is returned. Otherwise a fresh denial is built and, on the client only, written
 * back into that cache. Other items go through Create's own logic.
 */
package dev.samp.sampcoasters.mixin;

import com.zurrtum.create.catnip.math.AngleHelper;
import com.zurrtum.create.content.trains.track.TrackPlacement;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.CoasterTrackItem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TrackPlacement.class)
public class TrackPlacementTryConnectCoasterMixin {

    /**
     * These shadow Create's private static hover cache, so writes here replace the values Create's
     * own code reads.
     */
    @Shadow
    private static TrackPlacement.PlacementInfo cached;

    @Shadow
    private static BlockPos hoveringPos;

    @Shadow
    private static boolean hoveringMaxed;

    @Shadow
    private static int hoveringAngle;

    @Shadow
    private static ItemStack lastItem;

    @Inject(method = "tryConnect", at = @At("HEAD"), cancellable = true)
    private static void sampcoasters$denyCreateTryConnectWhenHoldingCoasterItem(
        final Level level,
        final Player player,
        final BlockPos pos2,
        final BlockState state2,
        final ItemStack stack,
        final boolean girder,
        final boolean maximiseTurn,
        final CallbackInfoReturnable<TrackPlacement.PlacementInfo> cir
    ) {
        if (!(stack.getItem() instanceof CoasterTrackItem)) {
            return;
        }
        Vec3 lookVec = player.getLookAngle();
        // Buckets the horizontal look direction. The % 360 applies to the degrees before 22.5 is
        // added, then the sum is truncated to int and divided by 8. For example, looking along +z
        // gives 90, 112.5 truncates to 112, and 112 / 8 = 14.
        int lookAngle = (int) (22.5 + AngleHelper.deg(Mth.atan2(lookVec.z, lookVec.x)) % 360) / 8;
        // A cache hit needs all of these conditions, and the isClientSide test keeps server calls
        // away from the cache.
        if (level.isClientSide() && cached != null && pos2.equals(hoveringPos) && stack.equals(lastItem)
            && hoveringMaxed == maximiseTurn && lookAngle == hoveringAngle) {
            cir.setReturnValue(cached);
            return;
        }
        // A new denial is built on every miss and stored as the cache.
        TrackPlacement.PlacementInfo deny = blocked(stack);
        assignClientCache(level, pos2, stack, maximiseTurn, lookAngle, deny);
        cir.setReturnValue(deny);
    }

    private static void assignClientCache(
        final Level level,
        final BlockPos pos2,
        final ItemStack stack,
        final boolean maximiseTurn,
        final int lookAngle,
        final TrackPlacement.PlacementInfo deny
    ) {
        // Server calls return the denial without touching the static cache that client calls
        // share.
        if (level.isClientSide()) {
            cached = deny;
            hoveringMaxed = maximiseTurn;
            hoveringAngle = lookAngle;
            hoveringPos = pos2;
            lastItem = stack;
        }
    }

    /**
     * The stack parameter is not read, so every denial uses the same material and failure.
     */
    private static TrackPlacement.PlacementInfo blocked(
        final ItemStack stack
    ) {
        return new TrackPlacement.PlacementInfo(CoasterTrackMaterials.COASTER).tooJumbly();
    }
}
