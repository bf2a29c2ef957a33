// Stand-in for Minecraft's LevelChunk: a chunk of a level; setting a block runs the block and block-entity lifecycle.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Writes the state; returns the previous one, or null when nothing changed. A different block
     * first gets its old block entity's side effects and removal hook (the entity still readable),
     * then the old entity is removed, the new state's onPlace runs and its block entity is made.
     */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        BlockState old = getSection(getSectionIndex(pos.getY())).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) {
            return null;
        }
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        boolean otherBlock = !old.is(state.getBlock());
        if (otherBlock && level instanceof ServerLevel server) {
            BlockEntity leaving = blockEntities.get(pos);
            if (leaving != null) {
                leaving.preRemoveSideEffects(pos, old);
            }
            old.affectNeighborsAfterRemoval(server, pos, moved);
        }
        if (old.hasBlockEntity() && (otherBlock || !state.hasBlockEntity())) {
            removeBlockEntity(pos);
        }
        if (!level.isClientSide()) {
            state.onPlace(level, pos, old, moved);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (be != null) {
                    setBlockEntity(be);
                }
            } else {
                be.setBlockState(state);
                level.updateBlockEntityTicker(be);
            }
        }
        return old;
    }

    /** Puts the block entity in place (replacing and removing any other there), joins it to the level and its ticker. */
    public void setBlockEntity(BlockEntity be) {
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be) {
            old.setRemoved();
        }
        level.updateBlockEntityTicker(be);
    }

    /** The stand-in keeps one biome per level, so sent biome data is skipped. */
    public void replaceBiomes(FriendlyByteBuf buffer) {
        buffer.skipBytes(buffer.readableBytes());
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
        }
    }
}
