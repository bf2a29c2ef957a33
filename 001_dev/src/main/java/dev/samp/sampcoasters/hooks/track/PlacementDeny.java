/*
 * Denies Create track placement whenever the held stack's item is a CoasterTrackItem: tryConnect
 * returns a PlacementInfo for the coaster material marked tooJumbly instead of computing a
 * connection. On the client, the denial is written into TrackPlacement's own hover-cache fields. A
 * repeat call with the same target, stack, maximise flag and look sector then returns the cached
 * info.
 */
package dev.samp.sampcoasters.hooks.track;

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
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TrackPlacement.class)
public abstract class PlacementDeny {
    /**
     * Shadowed hover-cache fields of TrackPlacement; the hook reads and writes the same statics
     * Create's hover logic uses.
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

    // Coaster track items never connect through Create's placement; the denial is cached like Create's hover result.
    @Inject(method = "tryConnect", at = @At("HEAD"), cancellable = true)
    private static void sampcoasters$denyCreateTryConnectWhenHoldingCoasterItem(
            Level level,
            Player player,
            BlockPos pos2,
            BlockState state2,
            ItemStack stack,
            boolean girder,
            boolean maximiseTurn,
            CallbackInfoReturnable<TrackPlacement.PlacementInfo> cir
    ) {
        if (!(stack.getItem() instanceof CoasterTrackItem)) return;
        Vec3 lookVec = player.getLookAngle();
        // % binds before +, so the result is (int)(22.5 + angle % 360) / 8 with integer division.
        // Looking along +x, atan2 gives 0, which yields 22 / 8 = 2. % keeps the sign of negative
        // angles, so the sector can be negative.
        int lookAngle = (int) (22.5 + AngleHelper.deg(Mth.atan2(lookVec.z, lookVec.x)) % 360) / 8;
        // A cache hit needs the client side, a non-null cache, and an equal position, stack,
        // maximise flag and look sector.
        if (level.isClientSide() && cached != null && pos2.equals(hoveringPos) && stack.equals(lastItem) && hoveringMaxed == maximiseTurn && lookAngle == hoveringAngle) {
            cir.setReturnValue(cached);
            return;
        }
        TrackPlacement.PlacementInfo deny = new TrackPlacement.PlacementInfo(CoasterTrackMaterials.COASTER).tooJumbly();
        // The cache is filled before returning, so the next identical hover hits it.
        sampcoasters$assignClientCache(level, pos2, stack, maximiseTurn, lookAngle, deny);
        cir.setReturnValue(deny);
    }

    @Unique
    private static void sampcoasters$assignClientCache(
            Level level,
            BlockPos pos2,
            ItemStack stack,
            boolean maximiseTurn,
            int lookAngle,
            TrackPlacement.PlacementInfo deny
    ) {
        // Server-side calls leave the static cache fields untouched.
        if (!level.isClientSide()) return;
        cached = deny;
        hoveringMaxed = maximiseTurn;
        hoveringAngle = lookAngle;
        hoveringPos = pos2;
        lastItem = stack;
    }
}
