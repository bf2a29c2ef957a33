/*
 * Spawns a broken rivet's loot as item entities just outside the surface the rivet was on. spawn
 * rolls the loot with Block.getDrops, then throws each non-empty stack from one shared point with
 * a small random spread and an upward push. dropPosition chooses that point.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class RivetDrop {

    /**
     * Extra gap between the disc's outer face and the spawn point.
     */
    private static final double OUTWARD_MARGIN_BLOCKS = 0.125;

    private RivetDrop() {
    }

    public static void spawn(ServerLevel level, BlockPos rivetCell, BlockState state,
        @Nullable BlockEntity blockEntity, @Nullable Player player, ItemStack tool) {
        List<ItemStack> drops = Block.getDrops(state, level, rivetCell, blockEntity, player, tool);
        if (drops.isEmpty()) {
            return;
        }

        Vec3 dropPos = dropPosition(level, rivetCell, blockEntity);
        RandomSource random = level.getRandom();
        for (ItemStack stack : drops) {
            if (stack.isEmpty()) {
                continue;
            }
            // Adds a Gaussian spread of 0.05 on each axis plus 0.2 upward, so items pop up rather
            // than fall through the surface.
            double vx = random.nextGaussian() * 0.05;
            double vy = random.nextGaussian() * 0.05 + 0.2;
            double vz = random.nextGaussian() * 0.05;
            ItemEntity entity = new ItemEntity(level, dropPos.x, dropPos.y, dropPos.z, stack);
            entity.setDeltaMovement(vx, vy, vz);
            level.addFreshEntity(entity);
        }
    }

    private static Vec3 dropPosition(ServerLevel level, BlockPos rivetCell, @Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof RivetBlockEntity be) {
            RivetPlacement.Resolved resolved = RivetPoseAlignment.resolvedFrom(be);
            Vec3 outward = RivetPlacement.hostFaceOutwardWorld(level, resolved);
            Vec3 faceAnchor = RivetPlacement.faceAnchorWorld(level, resolved);
            // Half the disc depth plus the margin, 0.0625 + 0.125 = 0.1875 blocks, along the host
            // face's outward direction.
            double offset = RivetBlock.DEPTH_BLOCKS / 2.0 + OUTWARD_MARGIN_BLOCKS;
            return faceAnchor.add(outward.scale(offset));
        }

        // Without a rivet block entity, a live pod at the cell gives the point: its zone centre
        // plus its rotated up axis times 0.625, which is half a cell plus the margin.
        if (Pods.at(level, rivetCell) instanceof ServerPod ssl && !ssl.isRemoved()) {
            Vec3 cellCenter = Vec3.atCenterOf(ssl.zone().center());
            Vector3d outward = new Vector3d(0.0, 1.0, 0.0);
            ssl.pose().rotation().transform(outward);
            double offset = 0.5 + OUTWARD_MARGIN_BLOCKS;
            return cellCenter.add(outward.x * offset, outward.y * offset, outward.z * offset);
        }

        // Last resort when neither source exists.
        return Vec3.atCenterOf(rivetCell);
    }
}
