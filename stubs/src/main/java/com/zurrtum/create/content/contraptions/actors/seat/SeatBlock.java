// Stand-in for Create's SeatBlock: a coloured block that entities sit on through an invisible seat entity.
package com.zurrtum.create.content.contraptions.actors.seat;

import com.google.common.base.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

public class SeatBlock extends Block {
    protected final DyeColor color;

    public SeatBlock(Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }

    public static boolean isSeatOccupied(Level level, BlockPos pos) {
        return !level.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty();
    }

    /** A mob within ten blocks that the player holds on a lead. */
    public static Optional<Entity> getLeashed(Level level, Player player) {
        for (Entity e : level.getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(10)))
            if (e instanceof Leashable l && l.getLeashHolder() == player)
                return Optional.of(e);
        return Optional.absent();
    }

    /** Puts a seat entity on the block and makes the entity ride it. */
    public static void sitDown(Level level, BlockPos pos, Entity entity) {
        if (level.isClientSide())
            return;
        SeatEntity seat = new SeatEntity(level, pos);
        level.addFreshEntity(seat);
        entity.startRiding(seat, true, true);
    }
}
