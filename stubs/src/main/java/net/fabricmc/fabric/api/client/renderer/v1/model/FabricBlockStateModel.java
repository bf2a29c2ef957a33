// Stand-in for Fabric Renderer API's FabricBlockStateModel: a block model emits its parts' quads into an emitter.
package net.fabricmc.fabric.api.client.renderer.v1.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface FabricBlockStateModel {
    /** Emits every quad of the parts picked by {@code random}, skipping cull faces for which {@code culled} holds. */
    default void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state,
            RandomSource random, Predicate<Direction> culled) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        ((BlockStateModel) this).collectParts(random, parts);
        for (BlockStateModelPart part : parts) {
            for (int i = 0; i <= 6; i++) {
                Direction side = i == 6 ? null : Direction.values()[i];
                if (side != null && culled.test(side)) continue;
                for (BakedQuad quad : part.getQuads(side)) {
                    emitter.fromBakedQuad(quad).cullFace(side);
                    emitter.emit();
                }
            }
        }
    }
}
