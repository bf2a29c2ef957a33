// Stand-in for Fabric API's PlayerBlockBreakEvents: BEFORE a player breaks a block (any false cancels the break and
// stops later listeners), AFTER it is gone.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Fabric API, this stub has no CANCELED event, so no listener is told when a BEFORE
 * listener cancels a break.
 */
public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
        listeners -> (level, player, pos, state, blockEntity) -> {
            for (Before l : listeners) {
                if (!l.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
            }
            return true;
        });

    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
        listeners -> (level, player, pos, state, blockEntity) -> {
            for (After l : listeners) l.afterBlockBreak(level, player, pos, state, blockEntity);
        });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }
}
