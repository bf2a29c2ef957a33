// Stand-in for Minecraft's Direction: the six block faces, their axes and planes.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN(1, "down", Axis.Y, 0, -1, 0),
    UP(0, "up", Axis.Y, 0, 1, 0),
    NORTH(3, "north", Axis.Z, 0, 0, -1),
    SOUTH(2, "south", Axis.Z, 0, 0, 1),
    WEST(5, "west", Axis.X, -1, 0, 0),
    EAST(4, "east", Axis.X, 1, 0, 0);

    /**
     * An id outside 0 to 5 throws here, while Minecraft's Direction wraps it round to a face; the
     * constants are declared so each ordinal equals that id.
     */
    public static final StreamCodec<ByteBuf, Direction> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(i -> values()[i], Direction::ordinal);
    private final int opposite;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int opposite, String name, Axis axis, int x, int y, int z) {
        this.opposite = opposite;
        this.name = name;
        this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getUnitVec3i() { return normal; }
    public Vec3 getUnitVec3() { return new Vec3(getStepX(), getStepY(), getStepZ()); }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return values()[opposite]; }
    @Override public String getSerializedName() { return name; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /**
     * For UP and DOWN the exception carries the clockwise message, where Minecraft's names the
     * counter-clockwise turn.
     */
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    // A quarter turn about the axis (about Y: north to east).
    public Direction getClockWise(Axis about) {
        if (axis == about) return this;
        Vec3i n = normal;
        int x = n.getX(), y = n.getY(), z = n.getZ();
        return switch (about) {
            case X -> byStep(x, z, -y);
            case Y -> byStep(-z, y, x);
            case Z -> byStep(y, -x, z);
        };
    }

    public Direction getCounterClockWise(Axis about) { return getClockWise(about).getClockWise(about).getClockWise(about); }

    private static Direction byStep(int x, int y, int z) {
        for (Direction d : values()) if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        throw new IllegalStateException();
    }

    @Override public String toString() { return name; }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public static Axis byName(String name) {
            for (Axis a : values()) if (a.name.equals(name)) return a;
            return null;
        }

        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
        public boolean isVertical() { return this == Y; }
        @Override public boolean test(Direction d) { return d != null && d.axis == this; }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
