// Stand-in for Minecraft's ClientboundLevelChunkPacketData: a chunk's block states (each section's state ids) and its
// block entities' update tags, as the server sends them.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

public class ClientboundLevelChunkPacketData {
    private final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
    private final List<BlockEntityInfo> blockEntities = new ArrayList<>();

    private record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    }

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        for (LevelChunkSection section : chunk.getSections()) {
            // Each section is written as a flag and 4096 raw state ids, not as Minecraft's block
            // count and paletted containers.
            buffer.writeBoolean(!section.hasOnlyAir());
            if (section.hasOnlyAir()) continue;
            for (int n = 0; n < 4096; n++) buffer.writeVarInt(Block.getId(section.getBlockState(n & 15, n >> 8, n >> 4 & 15)));
        }
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            blockEntities.add(new BlockEntityInfo(be.getBlockPos(), be.getType(), be.getUpdateTag(chunk.getLevel().registryAccess())));
        }
    }

    /** The sections, to be read from the start. */
    public FriendlyByteBuf getReadBuffer() {
        return new FriendlyByteBuf(buffer.duplicate());
    }

    /**
     * x and z are ignored; positions are stored whole, while Minecraft's rebuilds them from these.
     */
    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int x, int z) {
        return output -> blockEntities.forEach(be -> output.accept(be.pos(), be.type(), be.tag()));
    }

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, @Nullable CompoundTag tag);
    }
}
