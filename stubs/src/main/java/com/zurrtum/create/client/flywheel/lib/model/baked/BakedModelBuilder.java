// Stand-in for Flywheel's BakedModelBuilder: turns a block model into a Flywheel model, one mesh per material.
package com.zurrtum.create.client.flywheel.lib.model.baked;

import com.zurrtum.create.client.flywheel.api.material.Material;
import com.zurrtum.create.client.flywheel.api.model.Model;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class BakedModelBuilder {
    private final BlockStateModel model;
    private MaterialFunc materialFunc;

    public BakedModelBuilder(BlockStateModel model) {
        this.model = model;
    }

    public BakedModelBuilder materialFunc(MaterialFunc func) {
        this.materialFunc = func;
        return this;
    }

    /** Meshes are not built from quads in the stand-in (nothing is drawn), so the model has none. */
    public Model build() {
        return List::of;
    }

    @FunctionalInterface
    public interface MaterialFunc {
        Material apply(ChunkSectionLayer layer, boolean shade, boolean ao);
    }
}
