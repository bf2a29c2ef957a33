package dev.samp.sampcoasters.track.cart;

import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Enumeration of the coaster carts loaded in a {@link ServerLevel}.
 */
public final class CoasterCarts {
    private CoasterCarts() {}

    /**
     * Every loaded, live coaster cart in {@code level}: pods of the level's {@link ServerPods}
     * container that carry a cart bearing.
     */
    public static List<ServerPod> loadedIn(ServerLevel level) {
        final List<ServerPod> carts = new ArrayList<>();
        // A level whose container is not ServerPods yields an empty list. Each call returns a new
        // list.
        if (Pods.in(level) instanceof ServerPods container) {
            for (ServerPod sub : container.all()) {
                if (sub.isRemoved()) continue;
                // A pod counts as a cart only when the bearing scan finds a representative.
                if (CoasterCartBearingTickCache.scan(sub).representative() != null) carts.add(sub);
            }
        }
        return carts;
    }
}
