package dev.samp.sampphysics.anchor;

import dev.samp.sampphysics.grid.PodGrid;

import java.util.Optional;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

/**
 * Where a player arrives who left while on a pod: her saved data may name the pod and her spot in its
 * zone; while that pod is there she arrives where it carries that spot now.
 */
public final class LoginPoints {
    private LoginPoints() {
    }

    public static Vec3 placeOnArrival(final ServerPlayer player, final Optional<ValueInput> holding, final Vec3 worldPosition) {
        return holding.flatMap(saved -> saved.child("sampphysics_login")).flatMap(login -> login.read("pod", UUIDUtil.CODEC)
                        .map(id -> PodGrid.forLevel(player.level()).byId(id))
                        .filter(pod -> !pod.isRemoved())
                        .map(pod -> pod.pose().toWorld(new Vec3(login.getDoubleOr("x", 0), login.getDoubleOr("y", 0), login.getDoubleOr("z", 0)))))
                .orElse(worldPosition);
    }
}
