/*
 * Pops every balloon whose host matches a given sub-level id. A first pass over all live balloon
 * pods collects matches, skipping any balloon already being removed so none is popped twice. A
 * second pass pops them. The host is taken from hostSubLevelIdOf.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * Pops every balloon tethered to a given host sub-level, reading the host from each
 * balloon's block entity.
 */
public final class BalloonCascadePop {

    private BalloonCascadePop() {
    }

    public static void popBalloonsOnHost(ServerLevel level, @Nullable UUID hostSubLevelId) {
        // A null id pops nothing.
        if (hostSubLevelId == null) {
            return;
        }
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        // Popping is deferred until the scan ends, so removals don't change the pod collection
        // while it is being iterated.
        List<ServerPod> toPop = new ArrayList<>();
        for (Pod sub : container.all()) {
            if (!(sub instanceof ServerPod balloon) || balloon.isRemoved()) {
                continue;
            }
            if (!BalloonResolve.isBalloonPod(balloon)) {
                continue;
            }
            if (BalloonRemoval.isRemoving(balloon.id())) {
                continue;
            }
            UUID host = hostSubLevelIdOf(level, balloon);
            if (host != null && host.equals(hostSubLevelId)) {
                toPop.add(balloon);
            }
        }
        for (ServerPod balloon : toPop) {
            BalloonRemoval.pop(level, balloon);
        }
    }

    /** Host sub-level id of a balloon: the resolved live host, else the id stored on its block entity. */
    @Nullable
    public static UUID hostSubLevelIdOf(ServerLevel level, ServerPod balloon) {
        LevelAccessor embedded =
                balloon.zone().localBlocks();
        if (embedded.getBlockEntity(BlockPos.ZERO) instanceof BalloonBlockEntity be) {
            ServerPod host = be.resolveHostSubLevel(level);
            // When the host no longer resolves, because its pod is gone or its host block is air,
            // the stored id is used instead. Balloons of a destroyed host therefore still match
            // and get popped.
            return host != null ? host.id() : be.hostPodId();
        }
        return null;
    }
}
