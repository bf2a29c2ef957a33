/*
 * Client-side check that returns true only when a creative-mode player targets a coaster
 * anchorpoint block whose block entity reports at least one leg, and false in every other case.
 */
package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class CoasterConnectedAnchorBreakClient {
    private CoasterConnectedAnchorBreakClient() {
    }

    public static boolean requiresCreativePacedBreak(@Nullable Level level, BlockPos pos) {
        if (level == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // A null game mode, as before a world is joined, counts as not creative.
        if (mc.gameMode == null || !mc.gameMode.getPlayerMode().isCreative()) {
            return false;
        }
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof CoasterAnchorpointBlock)) {
            return false;
        }
        // A missing or differently typed block entity fails the pattern match and yields false.
        return level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be && be.legCount() > 0;
    }
}
