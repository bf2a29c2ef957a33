/*
 * Keeps coaster state consistent when Sable moves blocks into or out of sub-levels. Before
 * assembleBlocks calls moveOtherStuff, coaster rails that cross the glue boundary are split. At
 * the head of each moveBlocks call it sets the anchor ASSEMBLING flag, opens the rivet move
 * context, records the source sub-level and lets anchors prepare their kinetics. At the tail it
 * breaks leftover cart blocks, rebinds rivets and balloons, removes stray rivet blocks and fixes
 * bezier rotations, then clears all of that shared state. HEAD and TAIL share state through
 * ThreadLocals, so each head must be followed by its tail cleanup on the same thread.
 */
package dev.samp.sampcoasters.mixin;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.samp.sampcoasters.balloon.BalloonAssembly;
import dev.samp.sampcoasters.rivet.RivetAssembly;
import dev.samp.sampcoasters.rivet.RivetAssemblyMoveContext;
import dev.samp.sampcoasters.rivet.RivetDisassemblyEnforcer;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.assembly.CoasterBezierAssemblyRotationFix;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.glue.CoasterGlueAssemblyRailSplitter;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SubLevelAssemblyHelper.class)
public class SubLevelAssemblyHelperCoasterMixin {
    /**
     * Sub-level id of the first moved block found inside a sub-level; it is set at moveBlocks HEAD
     * and read and removed at TAIL, and it is null when no moved block starts inside one.
     */
    private static final ThreadLocal<UUID> RIVET_MOVE_SOURCE_SUBLEVEL = new ThreadLocal<>();

    /**
     * Fires just before assembleBlocks calls moveOtherStuff, so rails are split while the original
     * block set is still in place.
     */
    @Inject(
            method = "assembleBlocks",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/SubLevelAssemblyHelper;moveOtherStuff(Lnet/minecraft/server/level/ServerLevel;Ldev/ryanhcode/sable/api/SubLevelAssemblyHelper$AssemblyTransform;Ljava/lang/Iterable;Ldev/ryanhcode/sable/companion/math/BoundingBox3ic;)V",
                    shift = At.Shift.BEFORE
            )
    )
    private static void sampcoasters$splitCoasterRailsCrossingGlueBeforeMove(
            ServerLevel level,
            BlockPos anchor,
            Iterable<BlockPos> blocks,
            BoundingBox3ic bounds,
            CallbackInfoReturnable<ServerSubLevel> cir
    ) {
        CoasterGlueAssemblyRailSplitter.splitRailsSpanningGlueBoundary(level, blocks);
    }

    @Inject(method = "moveBlocks", at = @At("HEAD"))
    private static void sampcoasters$beginRivetAssemblyMove(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo ci
    ) {
        // Opens the context that LevelChunkRivetHostMixin checks, so chunk writes that clear host
        // blocks during this move do not break their rivets.
        RivetAssemblyMoveContext.begin();
        UUID sourceSubLevelId = null;
        // Only the first non-null block that Sable places inside a sub-level decides the source;
        // later blocks are not checked, so a mixed selection is credited to that one sub-level.
        for (BlockPos src : blocks) {
            if (src == null) {
                continue;
            }
            SubLevel sub = Sable.HELPER.getContaining(level, src);
            if (sub != null) {
                sourceSubLevelId = sub.getUniqueId();
                break;
            }
        }
        // A null is stored too, which overwrites anything an earlier move left on this thread.
        RIVET_MOVE_SOURCE_SUBLEVEL.set(sourceSubLevelId);
    }

    // Lets every anchor among the moved blocks prepare its kinetic state before the move.
    @Inject(method = "moveBlocks", at = @At("HEAD"))
    private static void sampcoasters$detachChainLiftKineticsBeforeMove(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo ci
    ) {
        for (BlockPos src : blocks) {
            // Block entities are read at their pre-move positions, which only works at HEAD before
            // any block has moved.
            if (src == null || !(level.getBlockEntity(src) instanceof CoasterAnchorpointBlockEntity anchor)) {
                continue;
            }
            anchor.prepareKineticForAssemblyMove();
        }
    }

    /**
     * After every assembly move, breaks cart blocks left behind on the world grid by the move.
     */
    @Inject(method = "moveBlocks", at = @At("TAIL"))
    private static void sampcoasters$breakWorldGridCartBlocksAfterMove(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo ci
    ) {
        CoasterCartResolve.breakCartBlocksAfterAssemblyMove(level, transform, blocks);
    }

    @Inject(method = "moveBlocks", at = @At("TAIL"))
    private static void sampcoasters$rebindRivetsAfterMove(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo ci
    ) {
        try {
            // Both rebinds receive the source sub-level recorded at HEAD, and rivets are handled
            // before balloons.
            RivetAssembly.onHostBlocksMoved(level, transform, blocks, RIVET_MOVE_SOURCE_SUBLEVEL.get());
            BalloonAssembly.onHostBlocksMoved(level, transform, blocks, RIVET_MOVE_SOURCE_SUBLEVEL.get());
            // Remove rivet blocks the move left behind.
            RivetDisassemblyEnforcer.cleanupRivetBlocksAfterMove(level, transform, blocks);
        } finally {
            // The finally clears the source and ends the move context even if a rebind or cleanup
            // throws, so later chunk writes on this thread are not treated as part of a move.
            RIVET_MOVE_SOURCE_SUBLEVEL.remove();
            RivetAssemblyMoveContext.end();
        }
    }

    @Inject(method = "moveBlocks", at = @At("TAIL"))
    private static void sampcoasters$fixCoasterBeziersAfterMove(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo ci
    ) {
        try {
            CoasterBezierAssemblyRotationFix.afterMoveBlocks(level, transform, blocks);
        } finally {
            // ASSEMBLING is reset in a finally, so a failing bezier fix does not leave anchors
            // flagged as assembling.
            CoasterAnchorpointBlockEntity.ASSEMBLING.set(false);
        }
    }

    @Inject(method = "moveBlocks", at = @At("HEAD"))
    private static void sampcoasters$markAssembling(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo ci
    ) {
        // Set at HEAD and cleared only by the bezier fix hook at TAIL.
        CoasterAnchorpointBlockEntity.ASSEMBLING.set(true);
    }
}
