package dev.samp.sampphysics.api;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.build.Assembly;
import dev.samp.sampphysics.world.Where;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Finding, listing and making pods.
 */
public final class Pods {
    private Pods() {
    }

    /** The pod whose zone holds the position. */
    @Nullable
    public static Pod at(final Level level, final BlockPos pos) {
        return Where.pod(level, pos);
    }

    /** The pod whose zone holds the point. */
    @Nullable
    public static Pod at(final Level level, final Position point) {
        return Where.pod(level, BlockPos.containing(point));
    }

    /** The pod whose zone holds the entity. */
    @Nullable
    public static Pod at(final Entity entity) {
        return at(entity.level(), entity.position());
    }

    public static LevelPods in(final Level level) {
        return PodGrid.forLevel(level);
    }

    public static ServerPods in(final ServerLevel level) {
        return PodGrid.forLevel(level);
    }

    /** The pods whose blocks may reach into the world box. */
    public static List<Pod> overlapping(final Level level, final AABB box) {
        return Where.overlapping(level, new Bounds().set(box));
    }

    /** The pod the entity stands on in the world. */
    @Nullable
    public static Pod carrying(final Entity entity) {
        return Where.carrying(entity);
    }

    /** Moves the blocks out of the level into a new pod pivoting at {@code pivot}. */
    public static ServerPod assemble(final ServerLevel level, final BlockPos pivot, final Iterable<BlockPos> blocks, final BoundingBox bounds) {
        return Assembly.make(level, pivot, blocks, BlockBounds.of(bounds));
    }
}
