package dev.samp.sampcoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.content.trains.track.BezierConnection;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LoopPlacementTest extends TrackTestBase {
    /** The handle length of a cubic that follows a quarter circle of radius r. */
    static final double KAPPA = 4.0 / 3.0 * Math.tan(Math.PI / 8);

    /** Both handles of the curve between a and b are those of a true quarter arc of radius r. */
    static void quarterArc(BlockPos a, BlockPos b, double r) {
        BezierConnection c = anchor(a).getAnchorPeerCurvesView().get(b);
        assertEquals(KAPPA * r, CoasterPeerCurveHandleLengths.getLengthAtEndpoint(c, 0), 1e-6, a + "-" + b);
        assertEquals(KAPPA * r, CoasterPeerCurveHandleLengths.getLengthAtEndpoint(c, 1), 1e-6, a + "-" + b);
    }

    @Test
    void coplanarAnchorsCloseIntoCircularHalfAndQuarterLoops() {
        // four anchors on a circle of radius 6: closing the last gap rebuilds all four legs as arcs
        BlockPos a = new BlockPos(6, 63, 0), p = new BlockPos(0, 63, 6), q = new BlockPos(-6, 63, 0), b = new BlockPos(0, 63, -6);
        place(a, p, q, b);
        join(a, p, q, b);
        join(b, a);
        quarterArc(a, p, 6);
        quarterArc(p, q, 6);
        quarterArc(q, b, 6);
        quarterArc(b, a, 6);
        assertTrue(done("loop_built"));
        // half circle of radius 4 between two parallel straights, closed onto its apex
        BlockPos oa = new BlockPos(20, 63, 0), ca = new BlockPos(20, 63, 10), ob = new BlockPos(28, 63, 0), cb = new BlockPos(28, 63, 10),
            mid = new BlockPos(24, 63, 14);
        place(oa, ca, ob, cb, mid);
        join(oa, ca);
        join(ob, cb);
        join(ca, mid);
        quarterArc(ca, mid, 4);
        quarterArc(mid, cb, 4);
        // quarter circle of radius 6 off a straight onto an open anchor
        BlockPos o = new BlockPos(40, 63, 0), c = new BlockPos(40, 63, 10), e = new BlockPos(46, 63, 16);
        place(o, c, e);
        join(o, c, e);
        quarterArc(c, e, 6);
    }

    @Test
    void openEndTipExtendsAlongTheTrack() {
        BlockPos a = new BlockPos(60, 63, 0), b = new BlockPos(60, 63, 10), c = new BlockPos(60, 63, 20);
        place(a, b, c);
        join(a, b, c);
        BezierConnection ab = anchor(a).getAnchorPeerCurvesView().get(b);
        Vec3 outward = CoasterOpenEndExtension.outwardZoneLocal(ab, a);
        Vec3 junction = CoasterOpenEndExtension.junctionZoneLocal(ab, a);
        assertEquals(-1, outward.z, 1e-4);
        send(new BezierOpenEndExtensionEditPayload(a, junction.add(outward.scale(1.0))));
        assertEquals(1.0f, anchor(a).getOpenEndExtensionBlocks(), 1e-5);
        CoasterPathEdge edge = edges().stream().filter(x -> x.from().equals(a) || x.to().equals(a)).findFirst().orElseThrow();
        assertEquals(0.1, CoasterPathGraphManager.openEndExtensionTSpan(level(), edge, edge.from().equals(a)), 1e-3);
        // far out clamps to 1.25 blocks; the joint anchor has no open end to extend
        send(new BezierOpenEndExtensionEditPayload(a, junction.add(outward.scale(9))));
        send(new BezierOpenEndExtensionEditPayload(b, junction.add(outward.scale(1.0))));
        assertEquals(1.25f, anchor(a).getOpenEndExtensionBlocks(), 1e-5);
        assertEquals(0.5f, anchor(b).getOpenEndExtensionBlocks(), 1e-5);
    }
}
