package dev.samp.sampphysics.api;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Slots an addon fills, and the physics status it reads.
 */
public final class EngineHooks {
    /** Whether the physics library runs, and why not. */
    public static volatile String physicsStatus = "not started";
    /** Where problems are reported. */
    public static Supplier<String> issues = () -> "";
    /** A seated rider's eye, or null to use the rider's own. */
    public static SeatEye seatEye = (rider, partialTick, eyeHeight) -> null;
    /** The effect of a pod block breaking on the client, at its world position. */
    public static BreakEffect breakEffect = (level, state, at) -> { };
    /** How far a pod is rolled while drawn, in radians. */
    public static Bank renderBank = pod -> 0.0F;

    private EngineHooks() {
    }

    @FunctionalInterface
    public interface SeatEye {
        @Nullable
        Vec3 eye(Entity rider, float partialTick, double eyeHeight);
    }

    @FunctionalInterface
    public interface BreakEffect {
        void accept(Level level, BlockState state, Vec3 at);
    }

    @FunctionalInterface
    public interface Bank {
        float apply(UUID pod);
    }
}
