package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.track.chainlift.ChainLiftShaftAxis;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Outliner preview of a chain lift shaft's end caps at an anchor, drawn in white.
 */
@Environment(EnvType.CLIENT)
public final class ChainLiftShaftPreviewRenderer {
    private static final int OUTLINE_COLOR = 0xFFFFFF;
    private static final double SHAFT_HALF_LENGTH_BLOCKS = 0.5625;
    private static final double SHAFT_HALF_CROSS_BLOCKS = 0.125;

    private ChainLiftShaftPreviewRenderer() {
    }

    /**
     * Resolves the shaft axis from the player's eye position; falls back to +X without a level or player.
     *
     * <p>When the anchor is on a sub-level, the eye is first converted to plot-local space so the axis is
     * resolved in the same frame as the anchor.
     */
    public static Vec3 resolveShaftAxis(Minecraft mc, BlockPos anchor, float partialTick) {
        // Without a level or player there is no eye to resolve from, so +X is used as the axis.
        if (mc.level == null || mc.player == null) {
            return new Vec3(1, 0, 0);
        }
        Vec3 eye = mc.player.getEyePosition(partialTick);
        if (CoasterPathGraphManager.anchorBlockIsOnPod(mc.level, anchor)) {
            // Anchors on a sub-level resolve in plot-local space, so the eye has to be moved into
            // that frame first or the axis would come from mismatched coordinates.
            eye = CoasterAnchorClientSpace.toZoneLocal(mc.level, anchor, eye, partialTick);
        }
        return ChainLiftShaftAxis.resolveFromEye(mc.level, anchor, eye);
    }

    public static void show(Outliner outliner, String key, BlockPos anchor, Vec3 shaftAxis) {
        // The end caps are centred on the anchor block's centre and reach 0.5625 blocks each way
        // along the axis, 0.125 blocks across.
        Vec3 center = Vec3.atCenterOf(anchor);
        CoasterPlotOutliner.showShaftEndCaps(
            outliner,
            key,
            center,
            shaftAxis,
            SHAFT_HALF_LENGTH_BLOCKS,
            SHAFT_HALF_CROSS_BLOCKS,
            OUTLINE_COLOR
        );
    }

    public static void clear(Outliner outliner, String key) {
        // The key must match the one given to show, or the earlier caps stay in the outliner.
        CoasterPlotOutliner.clearShaftEndCaps(outliner, key);
    }
}
