// Stand-in for Minecraft's HangingEntity: an entity fixed to the face of a block (painting, item frame).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public abstract class HangingEntity extends Entity {
    protected BlockPos pos;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        super(type, level);
        this.pos = pos;
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** The block the entity hangs on. */
    public BoundingBox calculateSupportBox() {
        BlockPos support = pos.relative(direction.getOpposite());
        return new BoundingBox(support.getX(), support.getY(), support.getZ(), support.getX(), support.getY(), support.getZ());
    }
}
