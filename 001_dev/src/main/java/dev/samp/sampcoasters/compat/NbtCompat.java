package dev.samp.sampcoasters.compat;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** NBT/UUID read and write seams, routed through codecs on {@link CompoundTag}. */
public final class NbtCompat {
    private NbtCompat() {}

    /**
     * Returns null when the key is absent or does not decode as a UUID.
     */
    public static UUID getUUID(CompoundTag tag, String key) {
        return tag.read(key, UUIDUtil.CODEC).orElse(null);
    }

    public static void putUUID(CompoundTag tag, String key, UUID value) {
        tag.store(key, UUIDUtil.CODEC, value);
    }

    /**
     * Present only when the key decodes as a UUID, so a key holding another type reads as absent.
     */
    public static boolean hasUUID(CompoundTag tag, String key) {
        return tag.read(key, UUIDUtil.CODEC).isPresent();
    }

    /** Encodes the position with {@link BlockPos#CODEC}; throws if encoding fails. */
    public static Tag writeBlockPos(BlockPos pos) {
        return BlockPos.CODEC.encodeStart(NbtOps.INSTANCE, pos).getOrThrow();
    }

    /**
     * Empty when the key is missing or does not decode as a block position.
     */
    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        return tag.read(key, BlockPos.CODEC);
    }
}
