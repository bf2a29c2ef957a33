package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.EngineEvents;
import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RenderedPod;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Handling of block changes in zone chunks. The owning pod is found through {@link Where}.
 */
public final class ZoneBlockChanges {

    private ZoneBlockChanges() {
    }

    /**
     * Called after a block was set in a zone chunk.
     * <p>
     * The owning pod's zone notes the change, a rendered pod rerenders, and on the client a broken block
     * shows its break effect at the block's world position.
     *
     * @param before the block that was replaced
     */
    public static void afterSet(Level level, BlockPos pos, BlockState state, @Nullable BlockState before) {
        // Positions without an owning pod are ignored, and no zone notes them.
        Pod owner = Where.pod(level, pos);

        if (owner == null) {
            return;
        }

        // The zone notes the change before the pod rerenders.
        owner.zone().noteBlockChange(pos, state);

        if (owner instanceof RenderedPod render) {
            render.rerender();
        }

        // Break effect on the client, placed at the block's position in the world
        if (level.isClientSide()
                && state.isAir() && before != null && !before.isAir()) {
            // Any Throwable from the hook is swallowed, so a failing effect never undoes or stops
            // the block change.
            try {
                // The block center is in zone coordinates and is turned into a world position
                // through the pod's pose. A block at 3, 64, 7 uses the point 3.5, 64.5, 7.5.
                EngineHooks.breakEffect.accept(level, before,
                        owner.pose().toWorld(Vec3.atCenterOf(pos)));
            } catch (Throwable t) {
                // failures of the effect hook are ignored
            }
        }
    }

    /**
     * Called when a section of a zone chunk changed a block. Real changes on a server level are passed on
     * to {@link EngineEvents}.
     *
     * @see #afterSet
     */
    public static void sectionChanged(Level level, LevelChunk chunk, BlockPos pos, BlockState before, BlockState state) {
        // A reference compare is enough because block states are shared instances, so an identical
        // object means nothing changed.
        if (before == state) {
            return;
        }
        // Client levels never raise the event.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        EngineEvents.onBlockChanged(serverLevel, chunk,
                pos.getX(), pos.getY(), pos.getZ(), before, state);
    }
}
