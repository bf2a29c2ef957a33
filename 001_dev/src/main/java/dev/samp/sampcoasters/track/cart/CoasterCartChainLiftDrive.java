/*
 * Nudges a cart's velocity along the track tangent toward the chain-lift speed when the cart's
 * graph hit lies on a chain-lift span. It does nothing for non-positive time steps, when no span
 * is found or when the tangent is near zero. The change per call is capped by a rate times dt, and
 * the rate doubles when the cart is reversed or behind the chain.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.track.chainlift.ChainLiftDriveDirection;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanQuery;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Speed-match cart velocity to chain-lift chain motion. */
public final class CoasterCartChainLiftDrive {
  private static final double SPEED_EPS = 1.0e-4;

  private CoasterCartChainLiftDrive() {}

  public static void applySpeedMatch(
      ServerPod sub,
      ServerLevel level,
      Solver physics,
      CoasterPathTrackFrame.GraphHit graphHit,
      CoasterPathTrackFrame.TrackBasis basis,
      double dt) {
    if (dt <= 0.0) {
      return;
    }
    ChainLiftSpanQuery.ChainLiftSpanHit lift = ChainLiftSpanQuery.findAtGraphHit(level, graphHit, 0.0);
    if (lift == null) {
      return;
    }

    double chainSpeed =
        ChainLiftDriveDirection.signedChainBlocksPerSecond(
            lift.anchor(),
            lift.path(),
            0.0,
            256.0F,
            16.0);

    Vec3 chainVel =
        ChainLiftSpanQuery.chainWorldVelocityAtHit(level, lift.path(), graphHit, chainSpeed, 0.0);
    Vec3 tangentMc = basis.forward();
    if (tangentMc.lengthSqr() < 1.0e-12) {
      return;
    }
    Vector3d tangent = new Vector3d(tangentMc.x, tangentMc.y, tangentMc.z).normalize();

    // The target is the negated projection of the chain's world velocity onto the unit tangent, so
    // its sign is opposite to that projection.
    double target = -projectOntoUnitTangent(chainVel, tangent);

    Solver backend = physics;
    Vector3d v = backend.velocity(sub, new Vector3d());
    double current = v.dot(tangent);

    // Pull cart velocity toward the chain. Cancel reversed motion first, then match chain speed along
    // the current travel direction.
    boolean oppositeDirection =
        Math.abs(current) > SPEED_EPS
            && Math.abs(target) > SPEED_EPS
            && Math.signum(current) != Math.signum(target);
    boolean slowerThanChain =
        Math.abs(target) > SPEED_EPS
            && (Math.abs(current) <= SPEED_EPS
                || Math.signum(current) == Math.signum(target))
            && Math.abs(current) + SPEED_EPS < Math.abs(target);
    boolean strongChainGrip = oppositeDirection || slowerThanChain;

    // Example with dt 0.05: strong grip gives maxDelta 3.2, otherwise 1.6. With current 4 and
    // target 3 the grip is not strong, so delta is -1, which is within 1.6.
    double rate = strongChainGrip ? 64.0 : 32.0;
    double maxDelta = rate * dt;

    double delta;
    if (oppositeDirection) {
      // Example: current -2, target 3, maxDelta 3.2. Delta is first +2, which stops the cart; the
      // remaining 3 fits within maxDelta, so delta becomes 5. A reversed cart can thus change by
      // up to twice maxDelta in one call.
      delta = Math.copySign(Math.min(Math.abs(current), maxDelta), -current);
      double remaining = target - (current + delta);
      if (Math.abs(remaining) > SPEED_EPS) {
        double extra =
            Math.abs(remaining) <= maxDelta ? remaining : Math.copySign(maxDelta, remaining);
        delta += extra;
      }
    } else {
      double diff = target - current;
      delta = Math.abs(diff) <= maxDelta ? diff : Math.copySign(maxDelta, diff);
    }

    if (Math.abs(delta) < 1.0e-12) {
      return;
    }
    backend.addVelocity(sub, new Vector3d(tangent).mul(delta), new Vector3d());
  }

  private static double projectOntoUnitTangent(Vec3 vector, Vector3d unitTangent) {
    return vector.x * unitTangent.x + vector.y * unitTangent.y + vector.z * unitTangent.z;
  }
}
