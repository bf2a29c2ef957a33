// Stand-in for Fabric Renderer API's Renderer: makes quad emitters and the block renderer that emits models' quads.
package net.fabricmc.fabric.api.client.renderer.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.EmittedQuad;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.render.AltModelBlockRenderer;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

public interface Renderer {
    Renderer INSTANCE = new Renderer() {
    };

    static Renderer get() {
        return INSTANCE;
    }

    default QuadEmitter quadEmitter(Consumer<MutableQuadView> consumer) {
        return new EmittedQuad(consumer);
    }

    /** Emits a block's model at an offset, leaving out faces its neighbours hide (no lighting is computed here). */
    default AltModelBlockRenderer altModelBlockRenderer(boolean ambientOcclusion, boolean cutoutLeaves, BlockColors colors) {
        return (emitter, x, y, z, level, pos, state, model, seed) -> {
            EmittedQuad quad = (EmittedQuad) emitter;
            quad.offset(x, y, z);
            model.emitQuads(emitter, level, pos, state, RandomSource.create(seed),
                side -> !Block.shouldRenderFace(state, level.getBlockState(pos.relative(side)), side));
            quad.offset(0, 0, 0);
        };
    }
}
