package dev.samp.sampcoasters.balloon;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Pops every balloon tethered to a given host sub-level, reading the host from each
 * balloon's block entity.
 */
public final class BalloonCascadePop {

    private BalloonCascadePop() {
    }

    /**
     * A null host id pops nothing.
     */
    public static void popBalloonsOnHost(ServerLevel level, @Nullable UUID hostSubLevelId) {
        if (hostSubLevelId == null) {
            return;
        }
        SubLevelContainer raw = SubLevelContainer.getContainer(level);
        if (!(raw instanceof ServerSubLevelContainer container)) {
            return;
        }
        // Balloons are collected first and popped afterwards, so removal does not alter the
        // sub-level list during iteration.
        List<ServerSubLevel> toPop = new ArrayList<>();
        for (SubLevel sub : container.getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel balloon) || balloon.isRemoved()) {
                continue;
            }
            if (!BalloonResolve.isBalloonSubLevel(balloon)) {
                continue;
            }
            // Balloons already being removed are skipped, so nested cascades do not pop the same
            // balloon twice.
            if (BalloonRemoval.isRemoving(balloon.getUniqueId())) {
                continue;
            }
            UUID host = hostSubLevelIdOf(level, balloon);
            if (host != null && host.equals(hostSubLevelId)) {
                toPop.add(balloon);
            }
        }
        for (ServerSubLevel balloon : toPop) {
            BalloonRemoval.pop(level, balloon);
        }
    }

    /** Host sub-level id of a balloon: the resolved live host, else the id stored on its block entity. */
    @Nullable
    public static UUID hostSubLevelIdOf(ServerLevel level, ServerSubLevel balloon) {
        dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor embedded =
                balloon.getPlot().getEmbeddedLevelAccessor();
        if (embedded.getBlockEntity(BlockPos.ZERO) instanceof BalloonBlockEntity be) {
            ServerSubLevel host = be.resolveHostSubLevel(level);
            // The stored id is used as a fallback so that balloons still match a host whose block
            // or sub-level is gone.
            return host != null ? host.getUniqueId() : be.hostSubLevelId();
        }
        return null;
    }
}
