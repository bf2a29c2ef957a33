// Stand-in for Flywheel's VisualizationContext: where a visual gets its instancers.
package com.zurrtum.create.client.flywheel.api.visualization;

import com.zurrtum.create.client.flywheel.api.instance.InstancerProvider;

import net.minecraft.core.Vec3i;

public interface VisualizationContext {
    InstancerProvider instancerProvider();

    /** The world position instances are placed relative to. */
    Vec3i renderOrigin();
}
