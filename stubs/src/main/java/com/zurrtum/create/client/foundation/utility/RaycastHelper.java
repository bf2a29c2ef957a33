// Stand-in for Create's RaycastHelper: ray helpers for player aiming.
package com.zurrtum.create.client.foundation.utility;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class RaycastHelper {
    /** The point {@code range} blocks from {@code origin} along the player's view. */
    public static Vec3 getTraceTarget(Player player, double range, Vec3 origin) {
        return origin.add(player.getViewVector(1).scale(range));
    }
}
