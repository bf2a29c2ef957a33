// Stand-in for Flywheel's visualization manager of a client level: at the start of each level render, the level's
// block entities get the visuals their registered visualizers make, dynamic visuals are told of the frame, and the
// visuals of block entities gone from the level are deleted. It is the visuals' context: its instancers keep the live
// instances, which nothing draws.
package com.zurrtum.create.client.flywheel.impl.visualization;

import com.zurrtum.create.client.flywheel.api.instance.Instance;
import com.zurrtum.create.client.flywheel.api.instance.InstanceHandle;
import com.zurrtum.create.client.flywheel.api.instance.InstanceType;
import com.zurrtum.create.client.flywheel.api.instance.Instancer;
import com.zurrtum.create.client.flywheel.api.instance.InstancerProvider;
import com.zurrtum.create.client.flywheel.api.model.Model;
import com.zurrtum.create.client.flywheel.api.visual.DynamicVisual;
import com.zurrtum.create.client.flywheel.api.visualization.VisualizationContext;
import com.zurrtum.create.client.flywheel.api.visualization.VisualizationManager;
import com.zurrtum.create.client.flywheel.lib.visual.AbstractBlockEntityVisual;
import com.zurrtum.create.client.flywheel.lib.visual.SimpleDynamicVisual;
import com.zurrtum.create.client.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class VisualizationManagerImpl implements VisualizationManager, VisualizationContext, InstancerProvider {
    private static final Map<LevelAccessor, VisualizationManagerImpl> MANAGERS = new WeakHashMap<>();
    private static final DynamicVisual.Context FRAME = new DynamicVisual.Context() { };
    private static final Vec3i ORIGIN = new Vec3i(0, 0, 0);
    private final Map<BlockEntity, AbstractBlockEntityVisual<?>> visuals = new IdentityHashMap<>();
    private final Set<Instance> live = Collections.newSetFromMap(new IdentityHashMap<>());

    public static VisualizationManagerImpl get(LevelAccessor level) {
        return VisualizationManager.supportsVisualization(level) ? MANAGERS.computeIfAbsent(level, l -> new VisualizationManagerImpl()) : null;
    }

    /** Follows the client's frames from the start of each level render; a level no longer visualized loses its visuals. */
    public static void listen() {
        WorldRenderEvents.START.register(context -> {
            Level level = Minecraft.getInstance().level;
            VisualizationManagerImpl manager = get(level);
            if (manager != null) {
                manager.beginFrame(level, context.tickCounter().getGameTimeDeltaPartialTick(false));
            } else if ((manager = MANAGERS.remove(level)) != null) {
                manager.visuals.values().forEach(AbstractBlockEntityVisual::delete);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void beginFrame(Level level, float partialTick) {
        visuals.entrySet().removeIf(e -> {
            boolean gone = e.getKey().isRemoved() || level.getBlockEntity(e.getKey().getBlockPos()) != e.getKey();
            if (gone) e.getValue().delete();
            return gone;
        });
        for (LevelChunk chunk : level.getChunks()) {
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                var visualizer = (SimpleBlockEntityVisualizer<BlockEntity>) SimpleBlockEntityVisualizer.get(be.getType());
                if (visualizer == null || visuals.containsKey(be)) continue;
                AbstractBlockEntityVisual<?> visual = visualizer.factory().create(this, be, partialTick);
                visual.updateLight(partialTick);
                visuals.put(be, visual);
            }
        }
        for (AbstractBlockEntityVisual<?> visual : visuals.values()) {
            if (visual instanceof SimpleDynamicVisual dynamic) dynamic.beginFrame(FRAME);
        }
    }

    /** Stand-in only: the block entity's visual, or null. */
    public AbstractBlockEntityVisual<?> visual(BlockEntity blockEntity) {
        return visuals.get(blockEntity);
    }

    /** Stand-in only: how many instances are live (made and not deleted) in this level. */
    public int liveInstances() {
        return live.size();
    }

    @Override
    public InstancerProvider instancerProvider() {
        return this;
    }

    @Override
    public Vec3i renderOrigin() {
        return ORIGIN;
    }

    @Override
    public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model, int bias) {
        return new Instancer<>() {
            @Override
            public I createInstance() {
                Handle handle = new Handle();
                I instance = type.create(handle);
                handle.instance = instance;
                live.add(instance);
                return instance;
            }

            /** All instancers of a level keep their instances together here, so there is nothing to move. */
            @Override
            public void stealInstance(I instance) {
            }
        };
    }

    /** One live instance's state as its instancer holds it. */
    private final class Handle implements InstanceHandle {
        Instance instance;
        boolean visible = true;

        @Override public void setChanged() { }
        @Override public void setDeleted() { live.remove(instance); }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        @Override public boolean isVisible() { return visible; }
    }
}
