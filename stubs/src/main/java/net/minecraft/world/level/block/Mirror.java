// Stand-in for Minecraft's Mirror: reflection across the x (LEFT_RIGHT) or z (FRONT_BACK) plane.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    private Direction mirror(Direction d) {
        return switch (this) {
            case FRONT_BACK -> d.getAxis() == Direction.Axis.X ? d.getOpposite() : d;
            case LEFT_RIGHT -> d.getAxis() == Direction.Axis.Z ? d.getOpposite() : d;
            case NONE -> d;
        };
    }

    /** The rotation that turns {@code d} into its mirror image. */
    public Rotation getRotation(Direction d) {
        return mirror(d) == d ? Rotation.NONE : d.getAxis() == Direction.Axis.Y ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
