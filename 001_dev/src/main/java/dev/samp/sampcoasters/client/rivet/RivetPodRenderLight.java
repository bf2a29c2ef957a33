/*
 * Publishes, per thread, the world cell whose light a rivet sub-pod draw should sample: begin
 * computes it through RivetPodLightSample.probeCell, probePos reads it during the draw, and end
 * clears it afterwards.
 */
package dev.samp.sampcoasters.client.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.rivet.RivetBlockEntity;
import dev.samp.sampphysics.api.ClientPod;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Publishes the Rivet-specific neighbour/light probe cell during rivet sub-pod
 * draws.
 */
@Environment(EnvType.CLIENT)
public final class RivetPodRenderLight {
    private static final ThreadLocal<BlockPos> PROBE = new ThreadLocal<>();

    private RivetPodRenderLight() {}

    public static void begin(ClientPod sub, BlockState state) {
        // Only rivet block states publish a probe; for other states any earlier value stays in
        // place, so end should follow every draw.
        if (!state.is(SampCoastersBlocks.RIVET.get())) return;
        ClientLevel be = sub.getLevel();
        if (!(be instanceof ClientLevel)) return;
        // The rivet sits at the zone-local origin; without a RivetBlockEntity there, probeCell
        // falls back to the rivet pod's own pose.
        RivetBlockEntity beEntity = sub.zone().localBlocks().getBlockEntity(BlockPos.ZERO) instanceof RivetBlockEntity rbe ? rbe : null;
        PROBE.set(RivetPodLightSample.probeCell(be, sub, state, beEntity));
    }

    public static void end() {
        PROBE.remove();
    }

    @Nullable
    public static BlockPos probePos() {
        return PROBE.get();
    }
}
