// Stand-in for Minecraft's NbtOps: NBT as a DynamicOps format for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /**
     * Returns an empty compound, while Minecraft's NbtOps returns the end tag.
     */
    @Override public Tag empty() { return new CompoundTag(); }

    @Override public Tag createNumeric(Number n) {
        return switch (n) {
            case Byte b -> ByteTag.valueOf(b);
            // A short becomes an IntTag here; Minecraft makes a ShortTag.
            case Short s -> IntTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(n.doubleValue());
        };
    }

    @Override public Tag createBoolean(boolean b) { return ByteTag.valueOf((byte) (b ? 1 : 0)); }
    @Override public Tag createString(String s) { return StringTag.valueOf(s); }
    @Override public Tag createList(List<Tag> list) { return new ListTag(new ArrayList<>(list)); }
    @Override public Tag createMap(Map<String, Tag> map) { return new CompoundTag(new LinkedHashMap<>(map)); }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()).<Tag>mapToObj(IntTag::valueOf).toList());
        return input instanceof ListTag l ? DataResult.success(l) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : c.keySet()) map.put(key, c.get(key));
        return DataResult.success(map);
    }
}
