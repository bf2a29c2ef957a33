// Stand-in for Create's catnip CachedBuffers: buffers of block and partial models (empty here; nothing is drawn).
package com.zurrtum.create.client.catnip.render;

import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

public class CachedBuffers {
    public static SuperByteBuffer block(BlockState state) {
        return new SuperByteBuffer();
    }

    public static SuperByteBuffer block(Compartment compartment, BlockState state) {
        return new SuperByteBuffer();
    }

    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return new SuperByteBuffer();
    }

    /** A named part of the buffer cache. */
    public record Compartment(String name) {
    }
}
