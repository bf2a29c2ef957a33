// Stand-in for Flywheel's AbstractBlockEntityVisual: the instanced visual of one block entity.
package com.zurrtum.create.client.flywheel.lib.visual;

import com.zurrtum.create.client.flywheel.api.instance.Instance;
import com.zurrtum.create.client.flywheel.api.instance.InstancerProvider;
import com.zurrtum.create.client.flywheel.api.visualization.VisualizationContext;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> {
    protected final VisualizationContext visualizationContext;
    protected final T blockEntity;
    protected final Level level;
    /** The block entity's position relative to the render origin. */
    protected final BlockPos visualPos;

    protected AbstractBlockEntityVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        this.visualizationContext = ctx;
        this.blockEntity = blockEntity;
        this.level = blockEntity.getLevel();
        this.visualPos = blockEntity.getBlockPos().subtract(ctx.renderOrigin());
    }

    protected InstancerProvider instancerProvider() {
        return visualizationContext.instancerProvider();
    }

    /** Block and sky light at the block entity, packed as the renderer takes them. */
    protected int computePackedLight() {
        BlockPos pos = blockEntity.getBlockPos();
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public abstract void updateLight(float partialTick);

    public abstract void collectCrumblingInstances(Consumer<Instance> consumer);

    protected abstract void _delete();

    public final void delete() {
        _delete();
    }
}
