package foundry.veil.platform.registry;

import com.mojang.serialization.Lifecycle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers objects into a registry under a mod ID
 */
public final class RegistrationProvider<T> {

    private final Registry<T> registry;
    private final String modId;
    private final ResourceKey<? extends Registry<T>> registryKey;

    private final List<RegistryObject<T>> entries = new ArrayList<>();

    private RegistrationProvider(Registry<T> registry, ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registry = registry;
        this.registryKey = registryKey;
        this.modId = modId;
    }

    /**
     * Creates a provider for the given registry
     *
     * @param registryKey The registry to register entries into
     * @param modId       The mod ID to register objects into
     * @param <T>         The type of object being registered
     * @return A new registration provider
     */
    @SuppressWarnings("unchecked")
    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        // Looks up an existing built-in registry by the key's identifier, so entries land in the
        // live registry when one exists.
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
        if (registry == null) {
            // With no built-in registry under that key, a fresh empty registry is created. It is
            // not added to the root registry, so its entries are reachable only through this
            // provider.
            registry = new MappedRegistry<>(registryKey, Lifecycle.stable());
        }
        return new RegistrationProvider<>(registry, registryKey, modId);
    }

    /**
     * Creates a provider for the given registry
     *
     * @param registry The registry to register entries into
     * @param modId    The mod ID to register objects into
     * @param <T>      The type of object being registered
     * @return A new registration provider
     */
    public static <T> RegistrationProvider<T> get(Registry<T> registry, String modId) {
        // The key is taken from the registry itself, so it always matches the registry that
        // entries are added to.
        return new RegistrationProvider<>(registry, registry.key(), modId);
    }

    /**
     * Registers the specified object to the registry
     *
     * @param name   The name of the object to add
     * @param object The object to register
     * @param <I>    The type of object being registered
     * @return A reference to the registered object
     */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> object) {
        // The provider's mod ID becomes the namespace, so "foo" under mod ID "veil" becomes
        // veil:foo.
        return this.register(Identifier.fromNamespaceAndPath(this.modId, name), object);
    }

    /**
     * Registers the specified object to the registry
     *
     * @param id     The id of the object to add
     * @param object The object to register
     * @param <I>    The type of object being registered
     * @return A reference to the registered object
     */
    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(Identifier id, Supplier<? extends I> object) {
        var key = ResourceKey.create(this.registryKey, id);
        // The supplier is called immediately and exactly once, so the object exists before
        // registration rather than being created lazily.
        I obj = object.get();
        // The key is built from the same registry key and id as the holder, so the two always
        // agree.
        var holder = Registry.registerForHolder(this.registry, id, obj);
        var registryObject = new RegistryObject<I>((ResourceKey<I>) key, obj, (Holder.Reference<I>) holder);

        this.entries.add((RegistryObject<T>) registryObject);
        return registryObject;
    }

    /**
     * @return All entries registered
     */
    public Collection<RegistryObject<T>> getEntries() {
        // Returns the live list rather than a copy, so callers see later registrations and can
        // modify it.
        return this.entries;
    }

    /**
     * @return A vanilla view of the managed registry
     */
    public Registry<T> asVanillaRegistry() {
        return this.registry;
    }

    /**
     * @return The mod ID registering objects
     */
    public String getModId() {
        return this.modId;
    }
}
