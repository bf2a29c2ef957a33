// Stand-in for Create's TrackPlacementClient: each client tick, tries the held track against the aimed-at block.
package com.zurrtum.create.client.content.trains.track;

import com.zurrtum.create.content.trains.track.TrackBlock;
import com.zurrtum.create.content.trains.track.TrackPlacement;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class TrackPlacementClient {
    /** Updates TrackPlacement's hover result; the preview Create draws from {@code info} is not shown by the stand-in. */
    public static void clientTick(Minecraft mc) {
        if (mc.player == null || mc.level == null || !(mc.hitResult instanceof BlockHitResult hit))
            return;
        ItemStack stack = mc.player.getMainHandItem();
        if (!(stack.getItem() instanceof BlockItem bi) || !(bi.getBlock() instanceof TrackBlock))
            return;
        BlockPos pos = hit.getBlockPos();
        TrackPlacement.PlacementInfo info = TrackPlacement.tryConnect(mc.level, mc.player, pos, mc.level.getBlockState(pos), stack, false, mc.player.isShiftKeyDown());
    }
}
