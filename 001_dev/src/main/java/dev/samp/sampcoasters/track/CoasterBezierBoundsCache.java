/*
 * Moves a connection's spine bounding box along the curve's face-up normal at its midpoint, plus a
 * fixed world-Y offset, and keeps one result per connection under a lock.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Caches the shifted coaster interaction bounds per connection, WeakHashMap-keyed so connections
 * can be collected.
 */
public final class CoasterBezierBoundsCache {

    private static final Map<BezierConnection, ShiftedBounds> SHIFTED_BOUNDS = new WeakHashMap<>();

    private CoasterBezierBoundsCache() {
    }

    public static AABB shiftCoasterBounds(BezierConnection self, AABB spineBounds) {
        synchronized (SHIFTED_BOUNDS) {
            ShiftedBounds cached = SHIFTED_BOUNDS.get(self);
            // The hit test compares by reference, so an equal but newly built box is shifted
            // again.
            if (cached != null && cached.spine == spineBounds) {
                return cached.shifted;
            }
            Vec3 n = CoasterBezierRailFrames.faceUpAt(self, 0.5f, null);
            // A near-zero normal falls back to world up, so the shift still has a direction.
            if (n.lengthSqr() < 1.0e-10) {
                n = new Vec3(0, 1, 0);
            }
            Vec3 offset = n.normalize()
                .scale(CoasterTrackGauge.curveInteractionLift())
                .add(0.0, CoasterTrackGauge.CURVE_RUNTIME_INTERACTION_WORLD_Y_OFFSET, 0.0);
            AABB shifted = spineBounds.move(offset.x, offset.y, offset.z);
            // This replaces any older entry for the same connection.
            SHIFTED_BOUNDS.put(self, new ShiftedBounds(spineBounds, shifted));
            return shifted;
        }
    }

    private record ShiftedBounds(AABB spine, AABB shifted) {
    }
}
