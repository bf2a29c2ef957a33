package dev.samp.sampcoasters.balloon;

import com.zurrtum.create.AllSoundEvents;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampphysics.api.ServerPod;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Removes a balloon physics pod. Entry points:
 *
 * <ul>
 *   <li>{@link #pop} — pop effects, then balloon block broken and pod removed.</li>
 *   <li>{@link #safelyRemove} — pickup sound, then balloon block broken and pod removed.</li>
 *   <li>{@link #onHostBroken} — host broken; treated as a pop.</li>
 *   <li>{@link #onBalloonBlockRemoved} — balloon block already gone; pod removed.</li>
 * </ul>
 */
public final class BalloonRemoval {
    /**
     * Pod ids currently being removed. Lets a re-entrant block-removal callback
     * ({@link #onBalloonBlockRemoved}) no-op instead of removing the pod again.
     */
    private static final Set<UUID> REMOVING = ConcurrentHashMap.newKeySet();

    /** Pitch jitter so simultaneous pops don't sound like one note. */
    private static final float POP_PITCH_SPREAD = 0.08f;

    private BalloonRemoval() {}

    /** True if {@code balloonPodId} is currently being removed. */
    public static boolean isRemoving(UUID balloonPodId) {
        return REMOVING.contains(balloonPodId);
    }

    /**
     * Pop + despawn: pop sound and particles, balloon block broken, pod removed.
     * No-op if already removed or if a removal is in flight for this id.
     */
    public static void pop(ServerLevel level, ServerPod balloonSub) {
        // A removed pod is never added to REMOVING. add() returns false when the id is already
        // present, so a nested or concurrent pop for the same pod returns here.
        if (balloonSub.isRemoved() || !REMOVING.add(balloonSub.id())) return;
        // The id is captured up front so the finally block clears the same key after the pod has
        // been removed.
        UUID id = balloonSub.id();
        try {
            playPopEffects(level, balloonSub);
            detachAndRemove(level, balloonSub, /*breakBalloonBlock=*/ true);
        } finally {
            // Clearing in finally keeps a thrown effect or removal from leaving the id marked. A
            // marked id makes every later pop and safelyRemove return early.
            REMOVING.remove(id);
        }
    }

    /**
     * Wrench pickup: plays the pickup sound, breaks the balloon block and
     * removes the pod. Returns false if already removed or a removal is in flight.
     */
    public static boolean safelyRemove(ServerLevel level, ServerPod balloonSub) {
        if (balloonSub.isRemoved()) return false;
        // A false result tells the caller nothing was removed, so the wrench path gives no refund.
        if (!REMOVING.add(balloonSub.id())) return false;
        var id = balloonSub.id();
        try {
            playPickupEffects(level, balloonSub);
            detachAndRemove(level, balloonSub, /*breakBalloonBlock=*/ true);
            return true;
        } finally {
            REMOVING.remove(id);
        }
    }

    /**
     * Host broken; treated as a pop.
     */
    public static void onHostBroken(ServerLevel level, ServerPod balloonSub) {
        pop(level, balloonSub);
    }

    /**
     * Cleanup after the balloon block was removed.
     * Detaches and removes; never re-touches the block. No-op mid-removal.
     */
    public static void onBalloonBlockRemoved(ServerLevel level, ServerPod balloonSub) {
        if (balloonSub.isRemoved()) return;
        // Inside pop or safelyRemove, setting the balloon cell to air can call back here. The
        // REMOVING check lets that nested call return, so only the outer call removes the pod.
        if (isRemoving(balloonSub.id())) return;
        detachAndRemove(level, balloonSub, /*breakBalloonBlock=*/ false);
    }

    private static void detachAndRemove(ServerLevel level, ServerPod balloonSub, boolean breakBalloonBlock) {
        if (balloonSub.isRemoved()) return;
        BalloonBlockEntity be = balloonBlockEntity(balloonSub);
        // The host index entry is dropped only while the balloon block entity is still at the
        // origin cell. The tether entry is always dropped.
        if (be != null) {
            BalloonHostIndex.get(level).unregisterBalloon(balloonSub.id());
        }
        BalloonTetherController.unregister(balloonSub.id());
        if (breakBalloonBlock) {
            LevelAccessor embedded = balloonSub.zone().localBlocks();
            BlockState state = embedded.getBlockState(BlockPos.ZERO);
            // The cell is set to air only while it still holds the red balloon, so any other block
            // there is left in place.
            if (state.is(SampCoastersBlocks.RED_BALLOON.get())) {
                embedded.setBlock(BlockPos.ZERO, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Breaking the block may already have removed the pod.
        if (!balloonSub.isRemoved()) {
            balloonSub.remove();
        }
    }

    /**
     * Pop sound plus block and poof particles at the pod's zone center.
     */
    private static void playPopEffects(ServerLevel level, ServerPod balloonSub) {
        BlockPos cell = balloonSub.zone().center();
        // This is read before detachAndRemove breaks the block, so the particles use the balloon's
        // state.
        BlockState state = balloonSub.zone().localBlocks().getBlockState(BlockPos.ZERO);
        double x = cell.getX() + 0.5;
        double y = cell.getY() + 0.5;
        double z = cell.getZ() + 0.5;

        // The difference of two uniform floats falls in (-1, 1) and clusters near 0. The pitch
        // therefore ranges from 0.92 to 1.08 and is most often near 1.0.
        float pitch = 1.0f + (level.getRandom().nextFloat() - level.getRandom().nextFloat()) * POP_PITCH_SPREAD;
        level.playSound(null, cell, SampCoastersSoundEvents.BALLOON_POP.get(),
                SoundSource.BLOCKS, 1f, pitch);

        if (state.is(SampCoastersBlocks.RED_BALLOON.get())) {
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, state),
                    x, y, z, 12,
                    0.2, 0.2, 0.2, 0.05
            );
        }
        // POOF: no state input, white cloud.
        level.sendParticles(ParticleTypes.POOF,
                x, y, z, 8,
                0.15, 0.15, 0.15, 0.02
        );
    }

    /**
     * Pickup sound on logical server, using Create's wrench remove sound.
     */
    private static void playPickupEffects(ServerLevel level, ServerPod balloonSub) {
        BlockPos cell = balloonSub.zone().center();
        // The pitch is uniform in [0.5, 1.0).
        float pitch = level.getRandom().nextFloat() * 0.5f + 0.5f;
        AllSoundEvents.WRENCH_REMOVE.playOnServer(level, cell, 1f, pitch);
    }

    /** Returns the BE at {@link BlockPos#ZERO}, or {@code null} if not balloon. */
    @Nullable
    private static BalloonBlockEntity balloonBlockEntity(ServerPod balloonSub) {
        LevelAccessor embedded = balloonSub.zone().localBlocks();
        BlockEntity be = embedded.getBlockEntity(BlockPos.ZERO);
        // Returns null when the cell has no block entity or holds one of another type.
        return be instanceof BalloonBlockEntity bbe ? bbe : null;
    }
}
