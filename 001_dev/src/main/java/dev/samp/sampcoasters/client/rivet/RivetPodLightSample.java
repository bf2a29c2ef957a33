package dev.samp.sampcoasters.client.rivet;

import dev.samp.sampcoasters.rivet.RivetBlockEntity;
import dev.samp.sampcoasters.rivet.RivetPlacement;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.Pods;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Computes the world cell whose light a rivet pod's draws should sample.
 */
@Environment(EnvType.CLIENT)
public final class RivetPodLightSample {

    private RivetPodLightSample() {}

    /**
     * Pick the world cell whose lightmap should drive the draws for this rivet.
     *
     * <p>With a block entity, this is the cell in front of the host face,
     * transformed by the host pod's pose when that pod is known. Without one,
     * it is the rivet's outward anchor raised past the plate, transformed by
     * the rivet pod's {@link ClientPod#drawnPose()}.
     *
     * @param level      client world
     * @param rivetSub   the rivet pod
     * @param rivetState the current rivet block state
     * @param aimedBe    resolved rivet block entity, may be null
     * @return world {@link BlockPos} to sample light at
     */
    public static BlockPos probeCell(
            ClientLevel level, ClientPod rivetSub,
            BlockState rivetState, @Nullable RivetBlockEntity aimedBe) {
        if (aimedBe != null) {
            PodPose hostPose = hostRenderPose(level, aimedBe);
            // Without a host pose, the zone-local cell is used as-is.
            Vec3 airZone = Vec3.atCenterOf(aimedBe.hostPos().relative(aimedBe.face()));
            Vec3 world = hostPose == null ? airZone : hostPose.toWorld(airZone);
            // BlockPos.containing floors each coordinate, so any point inside a cell maps to that
            // cell.
            return BlockPos.containing(world);
        }
        PodPose rivetPose = rivetSub.drawnPose();
        // The anchor is taken at the zone origin, which is where the rivet pod's own block entity
        // is looked up.
        Vec3 anchorZone = RivetPlacement.rivetOutwardAnchorZone(BlockPos.ZERO);
        // +Y offset so the probe sits past the plate rather than at the anchor cell.
        double plateOut = 0.14250000000000002;
        Vec3 world = rivetPose.toWorld(new Vec3(
            anchorZone.x, anchorZone.y + plateOut, anchorZone.z));
        return BlockPos.containing(world);
    }

    @Nullable
    private static PodPose hostRenderPose(ClientLevel level, RivetBlockEntity aimedBe) {
        UUID hostPodId = aimedBe.hostKey().hostPodId();
        // Each lookup step returns null when it fails: no host id, no pod container, or no pod
        // with that id.
        if (hostPodId == null) return null;
        LevelPods raw = Pods.in(level);
        if (raw == null) return null;
        Pod hostSub = raw.byId(hostPodId);
        // Client pods use the pose they are drawn at, so the sampled light follows the rendered
        // position. Other pods fall back to pose().
        if (hostSub instanceof ClientPod csl) return csl.drawnPose();
        return hostSub == null ? null : hostSub.pose();
    }
}
