package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/**
 * A {@code DeferredBlock} is a {@link DeferredHolder} that represents a {@link Block}.
 *
 * @param <T> The type of the block.
 * @see DeferredHolder
 */
public final class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    private DeferredBlock(ResourceKey<Block> key, T tBlock, Holder<Block> delegate) {
        super(key, tBlock, delegate);
    }

    /**
     * Factories are package-private and the constructor is private, so a DeferredBlock is only
     * created from within this package. The key, value and delegate are passed to DeferredHolder
     * unchanged.
     */
    static <T extends Block> DeferredBlock<T> ofBlock(ResourceKey<Block> key, T value, Holder<Block> delegate) {
        return new DeferredBlock<T>(key, value, delegate);
    }
}
