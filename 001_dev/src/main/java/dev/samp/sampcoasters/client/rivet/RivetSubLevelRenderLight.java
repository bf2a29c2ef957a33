package dev.samp.sampcoasters.client.rivet;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.rivet.RivetBlockEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds, per thread, the world cell whose light a rivet sub-level uses while it is rendered
 * (see {@link RivetSubLevelLightSample}).
 */
@Environment(EnvType.CLIENT)
public final class RivetSubLevelRenderLight {

  private static final ThreadLocal<BlockPos> PROBE = new ThreadLocal<>();

  private RivetSubLevelRenderLight() {
  }

  /** Sets the probe cell if {@code state} is a rivet; otherwise does nothing. */
  public static void begin(ClientSubLevel sub, BlockState state) {
    // Only rivets set a probe, so probePos stays null for other blocks unless an earlier begin was
    // not ended.
    if (!state.is(SampCoastersBlocks.RIVET.get())) {
      return;
    }
    if (!(sub.getLevel() instanceof ClientLevel cl)) {
      return;
    }
    // The rivet's block entity is looked up at the plot origin; anything else there counts as
    // having none.
    Object blockEntity = sub.getPlot().getEmbeddedLevelAccessor().getBlockEntity(BlockPos.ZERO);
    RivetBlockEntity rivet = blockEntity instanceof RivetBlockEntity rivetBe ? rivetBe : null;
    PROBE.set(RivetSubLevelLightSample.probeCell(cl, sub, state, rivet));
  }

  /**
   * Every begin that sets a probe must be paired with end on the same thread, or the stale cell
   * remains for the next render.
   */
  public static void end() {
    PROBE.remove();
  }

  @Nullable
  public static BlockPos probePos() {
    return PROBE.get();
  }
}
