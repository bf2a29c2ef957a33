/*
 * A scene element that holds only the start and end block positions of a chain lift span; the
 * private constructor means it is built only through span.
 */
package dev.samp.sampcoasters.ponder.elements;

import com.zurrtum.create.client.ponder.api.element.AnimatedSceneElement;
import com.zurrtum.create.client.ponder.foundation.element.AnimatedSceneElementBase;

import net.minecraft.core.BlockPos;

/**
 * Scene element holding the start and end anchors of a chain lift span.
 */
public final class ChainLiftExtrasElement extends AnimatedSceneElementBase implements AnimatedSceneElement {
    private final BlockPos startAnchor;
    private final BlockPos endAnchor;
    private ChainLiftExtrasElement(BlockPos startAnchor, BlockPos endAnchor) {
        // immutable() keeps a mutable position passed in by the caller from moving the stored
        // anchors afterwards.
        this.startAnchor = startAnchor.immutable();
        this.endAnchor = endAnchor.immutable();
    }

    /**
     * The only way to build the element; the arguments are passed straight to the constructor.
     */
    public static ChainLiftExtrasElement span(BlockPos startAnchor, BlockPos endAnchor) {
        return new ChainLiftExtrasElement(startAnchor, endAnchor);
    }
}
