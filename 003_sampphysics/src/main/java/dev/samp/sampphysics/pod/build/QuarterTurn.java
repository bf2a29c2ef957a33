package dev.samp.sampphysics.pod.build;

import dev.samp.sampphysics.api.BlockMove;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A move taking the block at {@code from} to {@code to}, turning the rest about it by whole quarter turns round Y.
 */
public final class QuarterTurn implements BlockMove {
    private final BlockPos from;
    private final BlockPos to;
    private final int quarterTurns;
    private final Rotation rotation;
    /** Clockwise quarter turns of the whole move. */
    private final int clockwise;

    public QuarterTurn(final BlockPos from, final BlockPos to, final int quarterTurns, final Rotation rotation, @Nullable final ServerLevel level) {
        this.from = from.immutable();
        this.to = to.immutable();
        this.quarterTurns = quarterTurns;
        this.rotation = rotation;
        // Rotation counts clockwise quarter turns in its order, quarterTurns counter-clockwise ones.
        this.clockwise = Math.floorMod(rotation.ordinal() - quarterTurns, 4);
    }

    @Override
    public BlockPos apply(final BlockPos pos) {
        int x = pos.getX() - from.getX(), z = pos.getZ() - from.getZ();
        for (int i = 0; i < clockwise; i++) {
            final int was = x;
            x = -z;
            z = was;
        }
        return new BlockPos(to.getX() + x, pos.getY() - from.getY() + to.getY(), to.getZ() + z);
    }

    @Override
    public Vec3 apply(final Vec3 point) {
        // Turned about the middle of the block at from.
        double x = point.x - from.getX() - 0.5, z = point.z - from.getZ() - 0.5;
        for (int i = 0; i < clockwise; i++) {
            final double was = x;
            x = -z;
            z = was;
        }
        return new Vec3(to.getX() + 0.5 + x, point.y - from.getY() + to.getY(), to.getZ() + 0.5 + z);
    }

    /** The whole turn as a rotation of block states. */
    public Rotation turn() {
        return Rotation.values()[clockwise];
    }

    @Override
    public Rotation rotation() {
        return rotation;
    }

    @Override
    public int quarterTurns() {
        return quarterTurns;
    }
}
