package dev.samp.sampcoasters.wiring.registry;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Fluent register facade
 * (`register(name, supplier)` / `register(name, id -> new T(...))`).
 * Fabric registers eagerly, so each register call performs the registration on the spot.
 *
 * Covers any registry via {@link #create}, plus dedicated block/item helpers.
 */
public class Registrations<T> {

    /**
     * Resolved once in the constructor. Every register call writes into this registry immediately.
     */
    protected final Registry<T> registry;
    protected final ResourceKey<? extends Registry<T>> registryKey;
    protected final String modId;

    protected Registrations(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.modId = modId;
        // The registry is looked up in the root registry by the key's identifier. The cast is
        // unchecked, so correctness rests on the key's type parameter matching the stored
        // registry.
        @SuppressWarnings("unchecked")
        Registry<T> resolved = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
        this.registry = resolved;
    }

    protected Registrations(Registry<T> registry, String modId) {
        this.registry = registry;
        // When given the registry itself, its key is taken from it, so key and registry always
        // match.
        this.registryKey = registry.key();
        this.modId = modId;
    }

    public static <T> Registrations<T> create(ResourceKey<? extends Registry<T>> key, String modId) {
        return new Registrations<>(key, modId);
    }

    public static Blocks createBlocks(String modId) {
        return new Blocks(modId);
    }

    public static Items createItems(String modId) {
        return new Items(modId);
    }

    /**
     * Every name goes under this mod's namespace, for example modId "examplemod" and name "track"
     * give examplemod:track.
     */
    protected Identifier id(String name) {
        return Identifier.fromNamespaceAndPath(modId, name);
    }

    /**
     * Registers the supplied object under this mod's namespace and returns it
     * wrapped with its key and holder.
     */
    public <I extends T> Registered<T, I> register(String name, Supplier<? extends I> supplier) {
        Identifier id = id(name);
        ResourceKey<T> key = ResourceKey.create(registryKey, id);
        // The supplier is called exactly once, after the key is built and right before
        // registration. Registration happens on the spot, so this must run while the registry
        // still accepts new entries.
        I value = supplier.get();
        Holder.Reference<T> holder = Registry.registerForHolder(registry, id, value);
        return Registered.of(key, value, holder);
    }

    /** The factory is given the id before construction. */
    public <I extends T> Registered<T, I> register(String name, Function<Identifier, ? extends I> factory) {
        // The factory is run inside the supplier. id(name) is recomputed there and yields the same
        // identifier.
        return register(name, () -> factory.apply(id(name)));
    }

    /** Registers into BuiltInRegistries.BLOCK. */
    public static final class Blocks extends Registrations<Block> {

        private Blocks(String modId) {
            super(BuiltInRegistries.BLOCK, modId);
        }

        @Override
        public <B extends Block> RegisteredBlock<B> register(String name, Supplier<? extends B> supplier) {
            // Same steps as the generic register, but it returns a RegisteredBlock so callers keep
            // the block-specific type.
            Identifier id = id(name);
            ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
            B value = supplier.get();
            Holder.Reference<Block> holder = Registry.registerForHolder(BuiltInRegistries.BLOCK, id, value);
            return RegisteredBlock.ofBlock(key, value, holder);
        }

        /** Factory-style block registration: the block's key is set on the
         *  {@link BlockBehaviour.Properties} before the factory builds the block,
         *  which is then registered.
         */
        public <B extends Block> RegisteredBlock<B> registerBlock(String name,
                                                                  Function<BlockBehaviour.Properties, ? extends B> factory,
                                                                  BlockBehaviour.Properties properties) {
            Identifier id = id(name);
            ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
            // The properties object is mutated. The key must be on it before the factory builds
            // the block from it.
            properties.setId(key);
            B value = factory.apply(properties);
            Holder.Reference<Block> holder = Registry.registerForHolder(BuiltInRegistries.BLOCK, id, value);
            return RegisteredBlock.ofBlock(key, value, holder);
        }
    }

    /** Registers into BuiltInRegistries.ITEM. */
    public static final class Items extends Registrations<Item> {

        private Items(String modId) {
            super(BuiltInRegistries.ITEM, modId);
        }

        /**
         * Registers an item built by the factory.
         * <ul>
         * <li>the id is set on the properties.
         * <li>the item is created from the properties.
         * <li>the item is then registered.
         * <li>finally the RegisteredItem is returned.
         * </ul>
         */
        public <I extends Item> RegisteredItem<I> registerItem(String name,
                                                               Function<Item.Properties, ? extends I> factory,
                                                               Item.Properties properties) {
            Identifier id = id(name);
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
            // The id must be on the properties before the item is constructed.
            properties.setId(key);
            I value = factory.apply(properties);
            Holder.Reference<Item> holder = Registry.registerForHolder(BuiltInRegistries.ITEM, id, value);
            return RegisteredItem.ofItem(key, value, holder);
        }

        public <I extends Item> RegisteredItem<I> registerItem(String name,
                                                               Function<Item.Properties, ? extends I> factory) {
            // A fresh Properties per call, so the id set on it belongs to this item only.
            return registerItem(name, factory, new Item.Properties());
        }

        /** Registers a plain BlockItem for an already registered block. */
        public RegisteredItem<BlockItem> registerSimpleBlockItem(String name, Registered<Block, ? extends Block> block) {
            // block.get() runs inside the factory, which is applied immediately. The block
            // therefore has to be registered before this call. The item name does not need to
            // match the block's name.
            return registerItem(name, props -> new BlockItem(block.get(), props), new Item.Properties());
        }

        public RegisteredItem<BlockItem> registerSimpleBlockItem(String name, Registered<Block, ? extends Block> block, Item.Properties props) {
            // The caller's props gets this item's id written into it.
            return registerItem(name, p -> new BlockItem(block.get(), p), props);
        }
    }
}
