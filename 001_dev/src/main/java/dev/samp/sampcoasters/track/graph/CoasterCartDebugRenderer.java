/*
 * Draws debug lines for the cart under the crosshair. render checks the camera entity, the graph's
 * edges and the crosshair cart in turn, and clears the lines whenever one is missing. For each
 * bearing block in the cart's plot, the bearing's centre is moved into world space with the cart's
 * logical pose. The nearest graph hit is found and filtered by rail-snap eligibility. If a hit is
 * left, a line is drawn from the bearing to the hit point, and three axis lines start at the
 * bearing along the track frame at that hit. If no bearing got a hit, the lines are cleared. All
 * lines live in four outliner slots keyed by the base string and an index.
 */
package dev.samp.sampcoasters.track.graph;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.cart.CoasterCartChainLinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartPlotScan;
import dev.samp.sampcoasters.track.cart.CoasterCartRailSnapEligibility;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Debug lines for the cart under the crosshair: from each bearing to its nearest track point, plus
 * the forward, right and up axes of the track frame at that point.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCartDebugRenderer {

    /**
     * Slots are Pair(base, 0) for the snap line and Pair(base, 1..3) for the forward, right and up
     * axes; clear must remove this same range.
     */
    private static final String OUTLINER_BASE = "coaster_cart_dbg";

    /** Line from bearing to snap point. */
    private static final int LINE_COLOR = 0xFD5FF0;
    /** Track forward axis. */
    private static final int FORWARD_COLOR = 0xE74C3C;
    /** Track right axis. */
    private static final int RIGHT_COLOR = 0x2ECC71;
    /** Track up axis. */
    private static final int UP_COLOR = 0x3498DB;
    private static final double AXIS_LENGTH = 1.6;

    private CoasterCartDebugRenderer() {
    }

    public static void clear() {
        final Outliner outliner = Outliner.getInstance();
        for (int i = 0; i <= 3; i++) { // 0 = line, 1..3 = axes
            outliner.remove(Pair.of(OUTLINER_BASE, i));
        }
    }

    /** Draws only for the cart the crosshair is on; clears the lines otherwise. */
    public static void render(final Level level, final CoasterPathGraph graph) {
        // Each failed check clears, so lines from an earlier frame do not stay once the cart is no
        // longer targeted.
        final Minecraft mc = Minecraft.getInstance();
        final Entity cameraEntity = mc.getCameraEntity();
        if (cameraEntity == null) {
            clear();
            return;
        }
        if (graph.edges().isEmpty()) {
            clear();
            return;
        }
        final SubLevel cart = resolveCrosshairCart(mc, level);
        if (cart == null) {
            clear();
            return;
        }
        // A cart whose bearings all miss or are filtered out also gets its lines cleared.
        if (!renderCrosshairCartBearings(level, graph, cart)) {
            clear();
        }
    }

    private static boolean renderCrosshairCartBearings(
            final Level level,
            final CoasterPathGraph graph,
            final SubLevel cart
    ) {
        final Block bearingBlock = SampCoastersBlocks.COASTER_CART_BLOCK.get();
        final LevelPlot plot = cart.getPlot();
        // A one-element array, because the lambda cannot assign to a local variable.
        final boolean[] drew = {false};
        CoasterCartPlotScan.forEachBearingWorldCell(plot, bearingBlock, bearingPlot -> {
            final Vec3 bearingWorld = cart.logicalPose().transformPosition(Vec3.atCenterOf(bearingPlot));
            CoasterPathTrackFrame.GraphHit hit = CoasterPathTrackFrame.nearestGraphHit(level, graph, bearingWorld, 6.25);
            // The eligibility filter may turn a hit into null, and that bearing then draws
            // nothing.
            hit = CoasterCartRailSnapEligibility.filterHitForBearing(cart, level, hit);
            if (hit == null) {
                return;
            }
            drew[0] = true;
            // Every bearing writes to the same four slots, so a later bearing's lines take the
            // slots of an earlier one's.
            Outliner.getInstance().showLine(Pair.of(OUTLINER_BASE, 0), bearingWorld, hit.point())
                    .colored(LINE_COLOR)
                    .lineWidth(1f / 16f);
            final CoasterPathTrackFrame.TrackBasis basis = CoasterPathTrackFrame.trackBasisAtHit(level, hit);
            // Axes start at the bearing, not at the hit point, and their key indices match the
            // colour order above.
            drawAxis(bearingWorld, basis.forward(), FORWARD_COLOR, 1);
            drawAxis(bearingWorld, basis.right(), RIGHT_COLOR, 2);
            drawAxis(bearingWorld, basis.up(), UP_COLOR, 3);
        });
        return drew[0];
    }

    /** The cart sub-level under the crosshair block hit, if any. */
    @Nullable
    private static SubLevel resolveCrosshairCart(final Minecraft mc, final Level level) {
        final HitResult hit = mc.hitResult;
        // Only block hits count; entity hits or misses give no cart.
        if (!(hit instanceof BlockHitResult bhr) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // A hovered chain link is tried first; otherwise the sub-level at the hit block is used if
        // it is a live cart.
        final SubLevel cart = CoasterCartChainLinkInteraction.resolveHoveredCart(level, hit);
        if (cart != null) {
            return cart;
        }
        final SubLevel sub = CoasterCartResolve.findSubLevelAt(level, bhr.getBlockPos());
        return sub != null && !sub.isRemoved() && CoasterCartResolve.isCartSubLevel(sub) ? sub : null;
    }

    private static void drawAxis(
            final Vec3 origin,
            final Vec3 dirUnit,
            final int color,
            final int subKey
    ) {
        // Vectors shorter than 1e-6 (squared 1e-12) are skipped, since they cannot be normalised.
        if (dirUnit.lengthSqr() < 1.0e-12) {
            return;
        }
        // Normalising first makes every axis AXIS_LENGTH long, whatever the basis length.
        final Vec3 end = origin.add(dirUnit.normalize().scale(AXIS_LENGTH));
        Outliner.getInstance().showLine(Pair.of(OUTLINER_BASE, subKey), origin, end)
                .colored(color)
                .lineWidth(1f / 20f);
    }
}
