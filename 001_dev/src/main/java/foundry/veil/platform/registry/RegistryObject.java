package foundry.veil.platform.registry;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Stores a regularly registered object
 */
public final class RegistryObject<T> implements Supplier<T> {

    private final ResourceKey<T> key;
    private final T value;
    private final Holder.Reference<T> holder;

    /**
     * Package-private, so only RegistrationProvider creates these, always with a value already
     * registered.
     */
    RegistryObject(ResourceKey<T> key, T value, Holder.Reference<T> holder) {
        this.key = key;
        this.value = value;
        this.holder = holder;
    }

    /**
     * @return The resource key of the registry object
     */
    public ResourceKey<T> getResourceKey() {
        return this.key;
    }

    /**
     * @return The ID of the registry object
     */
    public Identifier getId() {
        return this.key.identifier();
    }

    /**
     * @return Whether this registry object is present
     */
    public boolean isPresent() {
        // The value is fixed at construction, so the answer never changes for a given instance.
        return this.value != null;
    }

    @Override
    public T get() {
        return this.value;
    }

    /**
     * @return The holder of this object
     */
    public Holder<T> asHolder() {
        // The same reference returned when the object was registered, so no registry lookup
        // happens here.
        return this.holder;
    }
}
