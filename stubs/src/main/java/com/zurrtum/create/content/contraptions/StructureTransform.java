// Stand-in for Create's StructureTransform: a quarter-turn rotation about one axis, with an optional mirror, of a moved structure.
package com.zurrtum.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class StructureTransform {
    public final BlockPos offset;
    public final Direction.Axis rotationAxis;
    public final Rotation rotation;
    public final Mirror mirror;
    /** Rotation in degrees: 90 per clockwise quarter turn. */
    public final int angle;

    public StructureTransform(BlockPos offset, Direction.Axis axis, Rotation rotation, Mirror mirror) {
        this.offset = offset;
        this.rotationAxis = axis;
        this.rotation = rotation;
        this.mirror = mirror;
        this.angle = rotation.ordinal() * 90;
    }

    /** Mirrors, then turns a vector about the rotation axis through the origin; the offset is not added. */
    public Vec3 applyWithoutOffsetUncentered(Vec3 v) {
        Vec3 out = switch (mirror) {
            case LEFT_RIGHT -> new Vec3(v.x, v.y, -v.z);
            case FRONT_BACK -> new Vec3(-v.x, v.y, v.z);
            default -> v;
        };
        for (int i = 0; rotationAxis != null && i < angle / 90; i++)
            out = switch (rotationAxis) {
                case X -> new Vec3(out.x, -out.z, out.y);
                case Y -> new Vec3(-out.z, out.y, out.x);
                case Z -> new Vec3(-out.y, out.x, out.z);
            };
        return out;
    }
}
