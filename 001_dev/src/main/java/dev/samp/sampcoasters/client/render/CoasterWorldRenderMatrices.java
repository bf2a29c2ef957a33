package dev.samp.sampcoasters.client.render;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Frame-latest world-render matrices, stored for geometry submits that compose them at render time.
 * {@code MODEL_VIEW} is a persistent matrix overwritten by {@link #setModelView}; {@code frustum}
 * holds the latest frustum.
 */
public final class CoasterWorldRenderMatrices {
    /**
     * A single shared instance that setModelView copies into. Holders of this reference see later
     * frames' values, so copy it if a fixed matrix is needed. Unlike frustum it isn't volatile.
     */
    public static final Matrix4f MODEL_VIEW = new Matrix4f();
    /** Frame-latest {@link Frustum}; volatile so readers on other threads observe updates. */
    public volatile static Frustum frustum;

    private CoasterWorldRenderMatrices() {}

    public static void setModelView(Matrix4fc matrix) {
        MODEL_VIEW.set(matrix);
    }
}
