// Stand-in for Create's AllDataComponents: the item data components Create adds.
package com.zurrtum.create;

import com.mojang.serialization.Codec;
import com.zurrtum.create.infrastructure.component.ConnectingFrom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class AllDataComponents {
    public static final DataComponentType<ConnectingFrom> TRACK_CONNECTING_FROM = register("track_connecting_from", ConnectingFrom.CODEC);
    public static final DataComponentType<Boolean> TRACK_EXTENDED_CURVE = register("track_extended_curve", Codec.BOOL);
    /** The source block a held Display Link was clicked on. */
    public static final DataComponentType<BlockPos> DISPLAY_LINK_SOURCE = register("display_link_source", BlockPos.CODEC);

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("create", name),
            DataComponentType.<T>builder().persistent(codec).build());
    }
}
