/*
 * Wraps an already registered object with its registry key and holder. It exposes the value
 * through Supplier and the key's identifier as its id.
 */
package dev.samp.sampcoasters.wiring.registry;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registered object with its key and holder; registration has already happened. */
public class Registered<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<R> key;
    protected final T value;
    protected final Holder<R> holder;

    protected Registered(ResourceKey<R> key, T value, Holder<R> holder) {
        this.key = key;
        this.value = value;
        this.holder = holder;
    }

    /**
     * Package-private, so only the registry package creates these; the reference holder is kept as
     * a plain Holder.
     */
    static <R, I extends R> Registered<R, I> of(ResourceKey<R> key, I value, Holder.Reference<R> holder) {
        return new Registered<>(key, value, holder);
    }

    public Identifier getId() {
        return key.identifier();
    }

    @Override
    public T get() {
        // Returns the stored value directly; no registry lookup happens here.
        return value;
    }
}
