// Stand-in for Minecraft's CompoundTag: an NBT map from names to tags.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import net.minecraft.util.ExtraCodecs;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * A tag that is not a compound decodes to an empty compound here, while Minecraft's CODEC
     * returns an error.
     */
    public static final Codec<CompoundTag> CODEC = ExtraCodecs.NBT.xmap(
        t -> t instanceof CompoundTag c ? c : new CompoundTag(), c -> c);
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putByte(String key, byte v) { put(key, ByteTag.valueOf(v)); }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag remove(String key) { return tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public float getFloatOr(String key, float fallback) { return getFloat(key).orElse(fallback); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
    public Optional<String> getString(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asString(); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tags.get(key);
        // A failed parse gives empty without logging, and a partial result is dropped; Minecraft
        // logs the error and keeps any partial result.
        return t == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, t).result();
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        // An encoding failure leaves the key unset here, while Minecraft throws.
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> put(key, t));
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Gives Java map text rather than Minecraft's SNBT form.
     */
    @Override public String toString() { return tags.toString(); }
}
