// Stand-in for Minecraft's ExtraCodecs: extra codecs, here the one for raw NBT.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Only the raw NBT codec is given here; the game's class holds many more codecs.
 */
public final class ExtraCodecs {
    public static final Codec<Tag> NBT = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Tag input) { return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input)); }
        @Override public <T> DataResult<Tag> parse(DynamicOps<T> ops, T input) { return DataResult.success(ops.convertTo(NbtOps.INSTANCE, input)); }
    };

    private ExtraCodecs() {}
}
