// Stand-in for Create's BlockMovementChecks: registered rules deciding whether a block may be moved by a contraption.
package com.zurrtum.create.api.contraption;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockMovementChecks {
    private static final List<AllowedCheck> ALLOWED = new CopyOnWriteArrayList<>();

    public static void registerMovementAllowedCheck(AllowedCheck check) {
        ALLOWED.add(check);
    }

    /** The last registered check that does not PASS decides; with none, movement is allowed. */
    public static boolean isMovementAllowed(BlockState state, Level world, BlockPos pos) {
        for (int i = ALLOWED.size() - 1; i >= 0; i--) {
            CheckResult r = ALLOWED.get(i).isMovementAllowed(state, world, pos);
            if (r != CheckResult.PASS)
                return r == CheckResult.SUCCESS;
        }
        return true;
    }

    @FunctionalInterface
    public interface AllowedCheck {
        CheckResult isMovementAllowed(BlockState state, Level world, BlockPos pos);
    }

    public enum CheckResult {
        SUCCESS, FAIL, PASS
    }
}
