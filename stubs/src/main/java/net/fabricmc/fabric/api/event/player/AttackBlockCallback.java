// Stand-in for Fabric API's AttackBlockCallback: a player left-clicks a block; the first result other than PASS wins
// and, when not PASS, stops the block attack.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = EventFactory.createArrayBacked(AttackBlockCallback.class,
        listeners -> (player, level, hand, pos, direction) -> {
            for (AttackBlockCallback l : listeners) {
                InteractionResult result = l.interact(player, level, hand, pos, direction);
                if (result != InteractionResult.PASS) return result;
            }
            return InteractionResult.PASS;
        });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockPos pos, Direction direction);
}
