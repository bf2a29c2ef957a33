package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.track.effector.CoasterCartTrackEffectorDrive;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathSavedData;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Carts put on track by hand, where they are, and the drive step the physics step runs for them. */
public abstract class CartTestBase extends PodTestBase {
    private static final Map<UUID, Vector3d> VELOCITY = new HashMap<>();
    /**
     * With the native physics absent the still scene holds no velocities, so the drive runs against an engine that
     * keeps each pod's velocity and nothing else.
     */
    public static final Solver ENGINE = (Solver) Proxy.newProxyInstance(Solver.class.getClassLoader(), new Class<?>[] {Solver.class},
        (proxy, m, a) -> switch (m.getName()) {
            case "level" -> level();
            case "velocity" -> ((Vector3d) a[1]).set(velocity((ServerPod) a[0]));
            case "addVelocity" -> velocity((ServerPod) a[0]).add((Vector3dc) a[1]);
            case "poseNow" -> a[1];
            default -> m.getReturnType() == boolean.class ? false : null;
        });

    public static Vector3d velocity(ServerPod pod) {
        return VELOCITY.computeIfAbsent(pod.id(), k -> new Vector3d());
    }

    /** One drive step of the cart at t along the edge, moving at speed along the track, as the physics step runs it; its velocity after. */
    public static Vector3d drive(ServerPod cart, CoasterPathEdge edge, double t, double speed) {
        var hit = new CoasterPathTrackFrame.GraphHit(CoasterPathGraphManager.sampleEdgePosition(level(), edge, t, null), edge, t);
        var basis = CoasterPathTrackFrame.trackBasisAtHit(level(), hit);
        velocity(cart).set(basis.forward().x, basis.forward().y, basis.forward().z).mul(speed);
        CoasterCartTrackEffectorDrive.apply(cart, level(), ENGINE, hit, basis, 0.05);
        return velocity(cart);
    }

    public static List<CoasterPathEdge> edges() {
        return CoasterPathSavedData.get(game.server).graphFor(Level.OVERWORLD).edges();
    }

    /** The cart item used on an anchor; returns the cart it put there, once the client has it too. */
    public static ServerPod placeCart(BlockPos anchor) {
        cartOn(anchor);
        game.tick(2);
        return cartNear(anchor);
    }

    public static List<ServerPod> carts() {
        return CoasterCarts.loadedIn(level());
    }

    /** The cart nearest the anchor (within 3 blocks of it), or null. */
    public static ServerPod cartNear(BlockPos anchor) {
        ServerPod best = null;
        double bestSq = 9;
        for (ServerPod cart : carts()) {
            double sq = CoasterCartResolve.cartCenterWorld(cart).distanceSquared(anchor.getX() + 0.5, anchor.getY() + 1, anchor.getZ() + 0.5);
            if (sq < bestSq) {
                bestSq = sq;
                best = cart;
            }
        }
        return best;
    }

    /** The world cell that shows the cart's block, where a player clicks it. */
    public static BlockPos cell(ServerPod cart) {
        Vector3d c = CoasterCartResolve.cartCenterWorld(cart);
        return BlockPos.containing(c.x, c.y, c.z);
    }
}
