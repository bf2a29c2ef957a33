// Stand-in for Flywheel's SimpleBlockEntityVisualizer: registers how block entities of a type get their visual.
package com.zurrtum.create.client.flywheel.lib.visualization;

import com.zurrtum.create.client.flywheel.api.visualization.VisualizationContext;
import com.zurrtum.create.client.flywheel.lib.visual.AbstractBlockEntityVisual;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * skipVanillaRender is a plain flag here, where Flywheel takes a per-block-entity predicate.
 */
public record SimpleBlockEntityVisualizer<T extends BlockEntity>(Factory<T> factory, boolean skipVanillaRender) {
    private static final Map<BlockEntityType<?>, SimpleBlockEntityVisualizer<?>> REGISTERED = new ConcurrentHashMap<>();

    public static <T extends BlockEntity> Builder<T> builder(BlockEntityType<T> type) {
        return new Builder<>(type);
    }

    /** The visualizer registered for a type, or null. */
    public static SimpleBlockEntityVisualizer<?> get(BlockEntityType<?> type) {
        return REGISTERED.get(type);
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        AbstractBlockEntityVisual<? super T> create(VisualizationContext ctx, T blockEntity, float partialTick);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntityType<T> type;
        private Factory<T> factory;
        private boolean skipVanillaRender = true;

        Builder(BlockEntityType<T> type) {
            this.type = type;
        }

        public Builder<T> factory(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> neverSkipVanillaRender() {
            skipVanillaRender = false;
            return this;
        }

        /**
         * Unlike Flywheel, there is no null-factory check, and registration goes to this stub's
         * map, not VisualizerRegistry; reapplying replaces the type's entry.
         */
        public SimpleBlockEntityVisualizer<T> apply() {
            SimpleBlockEntityVisualizer<T> v = new SimpleBlockEntityVisualizer<>(factory, skipVanillaRender);
            REGISTERED.put(type, v);
            return v;
        }
    }
}
