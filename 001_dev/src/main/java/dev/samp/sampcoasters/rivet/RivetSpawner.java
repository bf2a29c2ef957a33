package dev.samp.sampcoasters.rivet;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.samp.sampcoasters.SampCoastersBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * Creates the rivet sub-level that sits at a host face anchor.
 */
public final class RivetSpawner {
    private RivetSpawner() {
    }

    @Nullable
    public static ServerSubLevel tryPlace(final ServerLevel level, final RivetPlacement.Resolved placement) {
        if (!RivetPlacement.isValidPlacement(level, placement)) {
            return null;
        }

        // Only one rivet is allowed per anchor; a second placement on the same anchor returns
        // null.
        final RivetAnchorKey anchor = RivetAnchorKey.from(level, placement);
        if (RivetHostIndex.get(level).hasRivetAt(anchor)) {
            return null;
        }

        final RivetHostKey hostKey = anchor.host();
        final SubLevelContainer raw = SubLevelContainer.getContainer(level);
        if (!(raw instanceof ServerSubLevelContainer container)) {
            return null;
        }

        final Vec3 faceAnchor = RivetPlacement.faceAnchorWorld(level, placement);
        final Quaterniond orientation = RivetPlacement.worldOrientation(level, placement);
        final Pose3d pose = new Pose3d();
        pose.position().set(faceAnchor.x, faceAnchor.y, faceAnchor.z);
        pose.orientation().set(orientation);

        try {
            final SubLevel sub = container.allocateNewSubLevel(pose);
            final LevelPlot plot = sub.getPlot();
            // The centre chunk must exist before the embedded setBlock can store the rivet at
            // origin.
            plot.newEmptyChunk(plot.getCenterChunk());

            final BlockState rivetState = SampCoastersBlocks.RIVET.get().defaultBlockState()
                .setValue(RivetBlock.FACING, Direction.UP);
            // If setting the block fails, the new sub-level is marked removed so no empty
            // sub-level is left behind.
            if (!plot.getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO, rivetState, Block.UPDATE_ALL)) {
                ((ServerSubLevel) sub).markRemoved();
                return null;
            }

            final ServerSubLevel serverSub = (ServerSubLevel) sub;
            // Mass data must be ready before alignToNominal reads the centre of mass.
            serverSub.updateMergedMassData(1f);

            if (plot.getEmbeddedLevelAccessor().getBlockEntity(BlockPos.ZERO) instanceof RivetBlockEntity be) {
                be.bindHost(
                    hostKey,
                    placement.face(),
                    RivetPlacement.attachment(placement),
                    placement.yRotationDegrees()
                );
                // The spawn pose placed the origin at the face anchor; this realigns it to the
                // outward anchor around the centre of mass.
                RivetPoseAlignment.alignToNominal(level, container, serverSub, be);
                be.applyHostLock(serverSub);
                RivetHostIndex.get(level).register(anchor, serverSub.getUniqueId());
                return serverSub;
            }

            serverSub.markRemoved();
            return null;
        } catch (final IllegalStateException ignored) {
            return null;
        }
    }
}
