package dev.samp.sampphysics.api;

import dev.samp.sampphysics.pod.RemovalKind;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * What an addon can hear of the pods. The fire methods are the engine's.
 */
public final class PodEvents {
    private static final List<BlockMoves> MOVES = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Collection<ServerPod>>> LOAD_GROUPS = new CopyOnWriteArrayList<>();
    private static final List<BiPredicate<Entity, Pod>> COLLISIONS = new CopyOnWriteArrayList<>();
    private static final List<BiConsumer<ServerPlayer, ServerPod>> SHOWN = new CopyOnWriteArrayList<>();
    private static final List<Split> SPLITS = new CopyOnWriteArrayList<>();
    private static final List<Step> BEFORE = new CopyOnWriteArrayList<>();
    private static final List<Step> AFTER = new CopyOnWriteArrayList<>();
    private static final List<BiConsumer<ServerPod, RemovalKind>> REMOVED = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ServerPod>> ADDED = new CopyOnWriteArrayList<>();

    private PodEvents() {
    }

    /** Blocks moving between the world and pods. */
    public interface BlockMoves {
        default void beforeAssemble(ServerLevel level, Iterable<BlockPos> blocks) {
        }

        default void moving(ServerLevel level, BlockMove move, Iterable<BlockPos> blocks) {
        }

        default void moved(ServerLevel level, BlockMove move, Iterable<BlockPos> blocks) {
        }
    }

    /** A pod made from blocks of another pod: the new pod's used box and its blocks. */
    @FunctionalInterface
    public interface Split {
        void onSplit(Level level, BoundingBox bounds, Iterable<BlockPos> blocks);
    }

    /** One solver step of a level, {@code dt} seconds long. */
    @FunctionalInterface
    public interface Step {
        void onStep(Solver solver, double dt);
    }

    public static void onBlockMoves(final BlockMoves listener) {
        MOVES.add(listener);
    }

    /** Pods loaded together; a listener may add pods that must come along. */
    public static void onLoadGroup(final Consumer<Collection<ServerPod>> listener) {
        LOAD_GROUPS.add(listener);
    }

    /** A test whether an entity skips colliding with a pod. */
    public static void onCollision(final BiPredicate<Entity, Pod> skips) {
        COLLISIONS.add(skips);
    }

    /** A pod was sent to a player. */
    public static void onShown(final BiConsumer<ServerPlayer, ServerPod> listener) {
        SHOWN.add(listener);
    }

    public static void onSplit(final Split listener) {
        SPLITS.add(listener);
    }

    public static void beforeStep(final Step listener) {
        BEFORE.add(listener);
    }

    public static void afterStep(final Step listener) {
        AFTER.add(listener);
    }

    /** A pod is leaving its level, for good or not; heard while it is still whole. */
    public static void onRemoved(final BiConsumer<ServerPod, RemovalKind> listener) {
        REMOVED.add(listener);
    }

    /** A pod joined its level, made or loaded. */
    public static void onAdded(final Consumer<ServerPod> listener) {
        ADDED.add(listener);
    }

    public static void fireAdded(final ServerPod pod) {
        for (final Consumer<ServerPod> listener : ADDED) listener.accept(pod);
    }

    public static void fireBeforeAssemble(final ServerLevel level, final Iterable<BlockPos> blocks) {
        for (final BlockMoves listener : MOVES) listener.beforeAssemble(level, blocks);
    }

    public static void fireMoving(final ServerLevel level, final BlockMove move, final Iterable<BlockPos> blocks) {
        for (final BlockMoves listener : MOVES) listener.moving(level, move, blocks);
    }

    public static void fireMoved(final ServerLevel level, final BlockMove move, final Iterable<BlockPos> blocks) {
        for (final BlockMoves listener : MOVES) listener.moved(level, move, blocks);
    }

    public static void fireLoadGroup(final Collection<ServerPod> group) {
        for (final Consumer<Collection<ServerPod>> listener : LOAD_GROUPS) listener.accept(group);
    }

    /** Whether a listener lets the entity pass through the pod's blocks. */
    public static boolean skipsCollision(final Entity entity, final Pod pod) {
        for (final BiPredicate<Entity, Pod> skips : COLLISIONS) if (skips.test(entity, pod)) return true;
        return false;
    }

    public static void fireShown(final ServerPlayer player, final ServerPod pod) {
        for (final BiConsumer<ServerPlayer, ServerPod> listener : SHOWN) listener.accept(player, pod);
    }

    public static void fireSplit(final Level level, final BoundingBox bounds, final Iterable<BlockPos> blocks) {
        for (final Split listener : SPLITS) listener.onSplit(level, bounds, blocks);
    }

    public static void fireStep(final boolean after, final Solver solver, final double dt) {
        for (final Step listener : after ? AFTER : BEFORE) listener.onStep(solver, dt);
    }

    public static void fireRemoved(final ServerPod pod, final RemovalKind kind) {
        for (final BiConsumer<ServerPod, RemovalKind> listener : REMOVED) listener.accept(pod, kind);
    }
}
