// Stand-in for Flywheel's PartialModel: a model file loaded on its own, not tied to a block state.
package com.zurrtum.create.client.flywheel.lib.model.baked;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;
import net.minecraft.resources.Identifier;

public final class PartialModel {
    private static final Map<Identifier, PartialModel> ALL = new ConcurrentHashMap<>();

    private PartialModel() {
    }

    /** The one partial model for a model file. */
    public static PartialModel of(Identifier modelLocation) {
        return ALL.computeIfAbsent(modelLocation, id -> new PartialModel());
    }

    /** The baked model; the stand-in bakes no model files, so it has no parts and no particle. */
    public BlockStateModel get() {
        return EMPTY;
    }

    private static final BlockStateModel EMPTY = new BlockStateModel() {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        }

        @Override
        public Material.Baked particleMaterial() {
            return null;
        }
    };
}
