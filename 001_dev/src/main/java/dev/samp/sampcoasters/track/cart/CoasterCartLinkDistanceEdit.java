/*
 * Steps wrench-edited link distances between carts on a half-block grid clamped to 1.5–6.0 blocks.
 * A host cart's links are read, and if every distance already lies on the grid each one moves by a
 * single step; otherwise off-grid values are first snapped down when shortening or up when
 * lengthening. Links whose partner is missing or removed, or whose value would not change, are
 * left out of the result.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampphysics.api.ServerPod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/** Shared grid helpers and batch edits for wrench link-distance stepping. */
public final class CoasterCartLinkDistanceEdit {

    private static final double SNAP_EPSILON = 1.0e-6;

    private CoasterCartLinkDistanceEdit() {
    }

    /**
     * Rounds to the nearest multiple of 0.5 and allows an error of 1e-6, so 2.5000001 counts as on
     * the grid and 2.3 does not.
     */
    public static boolean isOnSnapGrid(double centerDistanceBlocks) {
        double step = 0.5;
        double snapped = Math.round(centerDistanceBlocks / step) * step;
        return Math.abs(centerDistanceBlocks - snapped) < SNAP_EPSILON;
    }

    public static double snapToGrid(double centerDistanceBlocks, boolean floor) {
        double step = 0.5;
        double scaled = centerDistanceBlocks / step;
        // Floors when shortening and ceils otherwise, so snapping never moves against the
        // requested direction: 2.3 becomes 2.0 or 2.5, and 0.9 clamps to 1.5.
        double snapped = floor ? Math.floor(scaled) * step : Math.ceil(scaled) * step;
        return Mth.clamp(
                snapped,
                1.5,
                6.0);
    }

    public static double steppedDistance(double current, boolean shorten) {
        double step = 0.5;
        double min = 1.5;
        double max = 6.0;
        if (shorten) {
            // At a bound the value comes back unchanged, so the caller drops the link; 2.0
            // shortens to 1.5, while 1.5 stays 1.5.
            return current <= min + SNAP_EPSILON ? current : Math.max(min, current - step);
        }
        return current >= max - SNAP_EPSILON ? current : Math.min(max, current + step);
    }

    public static List<AdjustedLink> computeAdjustments(ServerPod hostCart, boolean shorten) {
        List<CoasterCartTrainLinkData.LinkRecord> links = CoasterCartTrainLinkData.readAll(hostCart);
        if (links.isEmpty()) {
            return List.of();
        }
        // Decided once for all links, so a mixed set is snapped as a whole before any stepping.
        boolean allSnapped = links.stream().allMatch(r -> isOnSnapGrid(r.centerDistance()));
        List<AdjustedLink> out = new ArrayList<>(links.size());
        for (CoasterCartTrainLinkData.LinkRecord record : links) {
            ServerPod partner = CoasterCartResolve.findCartById(hostCart.getLevel(), record.partnerId());
            if (partner == null || partner.isRemoved()) {
                continue;
            }
            double current = record.centerDistance();
            double next = allSnapped
                    ? steppedDistance(current, shorten)
                    : snapToGrid(current, shorten);
            if (Math.abs(next - current) < SNAP_EPSILON) {
                continue;
            }
            out.add(new AdjustedLink(partner, next));
        }
        return out;
    }

    public record AdjustedLink(ServerPod partner, double newDistance) {
    }
}
