/*
 * Lets code outside Block subclasses build a block MapCodec from a Properties-to-block factory,
 * reaching Block's protected simpleCodec through a subclass.
 */
package dev.samp.sampcoasters.compat;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Exposes Block's protected {@code simpleCodec} to code outside Block subclasses.
 */
public abstract class BlockCodecs extends Block {
    /**
     * Private, so the class only serves its static method.
     */
    private BlockCodecs(BlockBehaviour.Properties properties) { super(properties); }

    public static <B extends Block> MapCodec<B> of(java.util.function.Function<BlockBehaviour.Properties, B> factory) {
        return simpleCodec(factory);
    }
}
