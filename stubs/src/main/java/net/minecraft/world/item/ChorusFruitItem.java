// Stand-in for Minecraft's chorus fruit: eaten over 32 ticks, then the eater is teleported to a free spot nearby
// (leaving any seat).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ChorusFruitItem extends Item {
    public ChorusFruitItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }

    /** Up to 16 tries at a random spot within 8 blocks: dropped onto the first solid block below, taken if free. */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        for (int i = 0; i < 16 && !level.isClientSide(); i++) {
            double x = entity.getX() + (entity.getRandom().nextDouble() - 0.5) * 16, z = entity.getZ() + (entity.getRandom().nextDouble() - 0.5) * 16;
            BlockPos at = BlockPos.containing(x, entity.getY() + entity.getRandom().nextInt(16) - 8, z);
            while (at.getY() > level.getMinY() && !level.getBlockState(at.below()).blocksMotion()) at = at.below();
            if (level.getBlockState(at.below()).blocksMotion() && !level.getBlockState(at).blocksMotion() && !level.getBlockState(at.above()).blocksMotion()) {
                entity.teleportTo(x, at.getY(), z);
                break;
            }
        }
        if (!(entity instanceof Player p && p.getAbilities().instabuild)) stack.shrink(1);
        return stack;
    }
}
