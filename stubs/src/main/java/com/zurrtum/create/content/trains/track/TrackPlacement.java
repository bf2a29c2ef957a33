// Stand-in for Create's TrackPlacement: connecting Create's own track blocks with curves. The stand-in does not build
// such curves; a try is answered with a placement that is not valid, remembered on the client for the hover preview.
package com.zurrtum.create.content.trains.track;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class TrackPlacement {
    public static PlacementInfo cached;
    private static BlockPos hoveringPos;
    private static boolean hoveringMaxed;
    private static int hoveringAngle;
    private static ItemStack lastItem;

    public static PlacementInfo tryConnect(Level level, Player player, BlockPos pos2, BlockState state2, ItemStack stack, boolean girder, boolean maximiseTurn) {
        PlacementInfo info = new PlacementInfo(TrackMaterial.fromItem(stack.getItem()));
        if (level.isClientSide()) {
            cached = info;
            hoveringPos = pos2;
            hoveringMaxed = maximiseTurn;
            hoveringAngle = 0;
            lastItem = stack;
        }
        return info;
    }

    public static class PlacementInfo {
        public final TrackMaterial trackMaterial;
        public boolean valid;
        public Vec3 end1;
        public Vec3 axis1;

        public PlacementInfo(TrackMaterial material) {
            trackMaterial = material;
        }

        /** Marks the placement as not possible (the curve would be too sharp or twisted). */
        public PlacementInfo tooJumbly() {
            valid = false;
            return this;
        }
    }
}
