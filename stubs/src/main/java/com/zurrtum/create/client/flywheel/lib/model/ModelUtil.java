// Stand-in for Flywheel's ModelUtil: the material for a chunk render layer.
package com.zurrtum.create.client.flywheel.lib.model;

import com.zurrtum.create.client.flywheel.api.material.CardinalLightingMode;
import com.zurrtum.create.client.flywheel.api.material.Material;
import com.zurrtum.create.client.flywheel.lib.material.LightShaders;
import com.zurrtum.create.client.flywheel.lib.material.SimpleMaterial;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class ModelUtil {
    /** A material for the layer; null when no layer is given. */
    public static Material getMaterial(ChunkSectionLayer layer, boolean shade, boolean ao) {
        if (layer == null)
            return null;
        return new SimpleMaterial(ao ? LightShaders.SMOOTH : LightShaders.FLAT, shade ? CardinalLightingMode.CHUNK : CardinalLightingMode.OFF);
    }
}
