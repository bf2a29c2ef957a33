// Stand-in for Minecraft's LevelChunk: a chunk of a level; setting a block runs the block and block-entity lifecycle.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    final Level level;
    private long usedAt;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The level got the chunk (to read or write it) at that game time. */
    public void markUsed(long gameTime) {
        usedAt = gameTime;
    }

    public long usedAt() {
        return usedAt;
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

    /**
     * Takes the server's copy of the chunk: each section's states (set as they are, nothing placed or updated), then
     * its block entities made for their blocks and loaded from their update tags.
     */
    public void replaceWithPacketData(FriendlyByteBuf buffer, Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        List.copyOf(this.blockEntities.keySet()).forEach(this::removeBlockEntity);
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
            if (!buffer.readBoolean()) continue;
            for (int n = 0; n < 4096; n++) sections[i].setBlockState(n & 15, n >> 8, n >> 4 & 15, Block.stateById(buffer.readVarInt()));
        }
        blockEntities.accept((pos, type, tag) -> {
            BlockState state = getBlockState(pos);
            BlockEntity be = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, state) : null;
            if (be == null || be.getType() != type) return;
            if (tag != null && !tag.isEmpty()) be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            setBlockEntity(be);
        });
    }

    /** The stand-in keeps one biome per level, so sent biome data is skipped. */
    public void replaceBiomes(FriendlyByteBuf buffer) {
        buffer.skipBytes(buffer.readableBytes());
    }

    /** The chunk unloads: each block entity is removed from the level (its unload), none is destroyed. */
    public void clearAllBlockEntities() {
        List.copyOf(blockEntities.values()).forEach(BlockEntity::setRemoved);
        blockEntities.clear();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
        }
    }

    /** The saved form: each non-air section's states (palette and indices) and each block entity's data; null when empty. */
    @Nullable
    public CompoundTag save() {
        ListTag saved = new ListTag();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) {
                continue;
            }
            Map<BlockState, Integer> index = new LinkedHashMap<>();
            int[] states = new int[4096];
            for (int n = 0; n < 4096; n++) {
                states[n] = index.computeIfAbsent(sections[i].getBlockState(n & 15, n >> 8, n >> 4 & 15), s -> index.size());
            }
            ListTag palette = new ListTag();
            index.keySet().forEach(s -> palette.add(NbtUtils.writeBlockState(s)));
            CompoundTag section = new CompoundTag();
            section.putInt("y", getSectionYFromSectionIndex(i));
            section.put("palette", palette);
            section.put("states", new IntArrayTag(states));
            saved.add(section);
        }
        ListTag entities = new ListTag();
        for (BlockEntity be : blockEntities.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", be.getBlockPos().asLong());
            entry.put("data", be.saveWithoutMetadata(level.registryAccess()));
            entities.add(entry);
        }
        if (saved.isEmpty() && entities.isEmpty()) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("sections", saved);
        tag.put("block_entities", entities);
        return tag;
    }

    /** Sets saved states silently (no placement or neighbour updates), then makes, loads and joins the block entities. */
    public void load(CompoundTag tag) {
        for (Tag t : tag.getListOrEmpty("sections")) {
            CompoundTag section = (CompoundTag) t;
            List<BlockState> palette = new ArrayList<>();
            for (Tag s : section.getListOrEmpty("palette")) {
                palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, (CompoundTag) s));
            }
            int[] states = ((IntArrayTag) section.get("states")).getAsIntArray();
            LevelChunkSection target = getSection(getSectionIndex(section.getIntOr("y", 0) << 4));
            for (int n = 0; n < 4096; n++) {
                target.setBlockState(n & 15, n >> 8, n >> 4 & 15, palette.get(states[n]));
            }
        }
        for (Tag t : tag.getListOrEmpty("block_entities")) {
            CompoundTag entry = (CompoundTag) t;
            BlockPos pos = BlockPos.of(entry.getLongOr("pos", 0));
            BlockState state = getBlockState(pos);
            BlockEntity be = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, state) : null;
            if (be != null) {
                be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), entry.getCompoundOrEmpty("data")));
                setBlockEntity(be);
            }
        }
    }
}
