// Stand-in for Minecraft's ValueInput: a keyed reader for saved data, with defaults for missing keys.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public interface ValueInput {

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    <T> Optional<T> read(String key, Codec<T> codec);

    <T> Optional<T> read(MapCodec<T> codec);

    Optional<ValueInput> child(String key);
}
