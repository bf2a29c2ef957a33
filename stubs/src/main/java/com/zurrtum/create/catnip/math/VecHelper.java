// Stand-in for Create's catnip VecHelper: vector maths (cubic Bezier, slerp, rotation, NBT form).
package com.zurrtum.create.catnip.math;

import net.minecraft.core.Direction;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public class VecHelper {
    /** Cubic Bezier from end1 to end2 with control points finish1 (near end1) and finish2 (near end2). */
    public static Vec3 bezier(Vec3 end1, Vec3 end2, Vec3 finish1, Vec3 finish2, float t) {
        float u = 1 - t;
        return end1.scale(u * u * u).add(finish1.scale(3 * u * u * t)).add(finish2.scale(3 * u * t * t)).add(end2.scale(t * t * t));
    }

    public static Vec3 bezierDerivative(Vec3 end1, Vec3 end2, Vec3 finish1, Vec3 finish2, float t) {
        float u = 1 - t;
        return finish1.subtract(end1).scale(3 * u * u).add(finish2.subtract(finish1).scale(6 * u * t)).add(end2.subtract(finish2).scale(3 * t * t));
    }

    public static Vec3 slerp(float t, Vec3 from, Vec3 to) {
        double cos = from.normalize().dot(to.normalize());
        double angle = Math.acos(Math.max(-1, Math.min(1, cos)));
        if (angle < 1e-6)
            return lerp(t, from, to);
        double sin = Math.sin(angle);
        return from.scale(Math.sin((1 - t) * angle) / sin).add(to.scale(Math.sin(t * angle) / sin));
    }

    public static Vec3 lerp(float t, Vec3 from, Vec3 to) {
        return from.add(to.subtract(from).scale(t));
    }

    public static Vec3 offsetRandomly(Vec3 v, RandomSource r, float radius) {
        return v.add((r.nextFloat() - .5f) * 2 * radius, (r.nextFloat() - .5f) * 2 * radius, (r.nextFloat() - .5f) * 2 * radius);
    }

    /** Rotates {@code v} by {@code deg} degrees (right-handed) about the given axis through the origin. */
    public static Vec3 rotate(Vec3 v, double deg, Direction.Axis axis) {
        double r = Math.toRadians(deg), c = Math.cos(r), s = Math.sin(r);
        return switch (axis) {
            case X -> new Vec3(v.x, v.y * c - v.z * s, v.y * s + v.z * c);
            case Y -> new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
            case Z -> new Vec3(v.x * c - v.y * s, v.x * s + v.y * c, v.z);
        };
    }

    public static ListTag writeNBT(Vec3 v) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(v.x));
        list.add(DoubleTag.valueOf(v.y));
        list.add(DoubleTag.valueOf(v.z));
        return list;
    }

    public static Vec3 readNBT(ListTag list) {
        if (list.isEmpty())
            return Vec3.ZERO;
        return new Vec3(list.getDoubleOr(0, 0), list.getDoubleOr(1, 0), list.getDoubleOr(2, 0));
    }
}
