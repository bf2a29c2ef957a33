/*
 * Pairs a block placed in the block registry with its resource key and registry holder;
 * Registrations.Blocks builds one through ofBlock right after each registration.
 */
package dev.samp.sampcoasters.wiring.registry;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public final class RegisteredBlock<T extends Block> extends Registered<Block, T> {

    private RegisteredBlock(ResourceKey<Block> key, T value, Holder<Block> holder) {
        super(key, value, holder);
    }

    static <T extends Block> RegisteredBlock<T> ofBlock(ResourceKey<Block> key, T value, Holder<Block> holder) {
        return new RegisteredBlock<>(key, value, holder);
    }
}
