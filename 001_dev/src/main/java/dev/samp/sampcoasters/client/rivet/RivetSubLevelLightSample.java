package dev.samp.sampcoasters.client.rivet;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.samp.sampcoasters.rivet.RivetBlockEntity;
import dev.samp.sampcoasters.rivet.RivetPlacement;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Picks the world cell whose light a rivet sub-level uses. Used by
 * {@link RivetSubLevelRenderLight}.
 *
 * <p>With a block entity: the cell in front of the host face, moved by the host's pose (if the
 * host is on a sub-level). Without: a point just outside the rivet's outward anchor, moved by the
 * rivet's render pose.
 */
@Environment(EnvType.CLIENT)
public final class RivetSubLevelLightSample {

  private RivetSubLevelLightSample() {
  }

  public static BlockPos probeCell(
      ClientLevel level,
      ClientSubLevel rivetSub,
      BlockState rivetState,
      @Nullable RivetBlockEntity be) {
    if (be != null) {
      Pose3dc hostPose = hostRenderPose(level, be);
      // Samples the centre of the neighbouring cell on the face side, in plot space.
      Vec3 airPlot = Vec3.atCenterOf(be.hostPos().relative(be.face()));
      // A null pose means the host sits in the world itself, so plot coordinates are used
      // unchanged.
      Vec3 world = hostPose == null ? airPlot : hostPose.transformPosition(airPlot);
      return BlockPos.containing(world);
    }
    Pose3dc rivetPose = rivetSub.renderPose();
    Vec3 anchorPlot = RivetPlacement.rivetOutwardAnchorPlot(BlockPos.ZERO);
    // Extra outward offset added to the anchor's Y before the render pose is applied.
    double plateOut = 0.14250000000000002;
    Vec3 world = rivetPose.transformPosition(new Vec3(anchorPlot.x, anchorPlot.y + plateOut, anchorPlot.z));
    return BlockPos.containing(world);
  }

  @Nullable
  private static Pose3dc hostRenderPose(ClientLevel level, RivetBlockEntity be) {
    UUID hostSubLevelId = be.hostKey().hostSubLevelId();
    if (hostSubLevelId == null) {
      return null;
    }
    SubLevelContainer raw = SubLevelContainer.getContainer(level);
    if (raw == null) {
      return null;
    }
    SubLevel hostSub = raw.getSubLevel(hostSubLevelId);
    // Client sub-levels give the render pose; any other kind falls back to its logical pose.
    if (hostSub instanceof ClientSubLevel clientHost) {
      return clientHost.renderPose();
    }
    return hostSub != null ? hostSub.logicalPose() : null;
  }
}
