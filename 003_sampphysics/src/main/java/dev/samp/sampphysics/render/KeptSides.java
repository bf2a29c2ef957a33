package dev.samp.sampphysics.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Vertex consumer that keeps the vertices it is given, to replay them later under a pose.
 */
final class KeptSides implements VertexConsumer {
    /**
     * Floats per vertex: X, Y, Z, U, V and the normal.
     */
    private static final int FLOATS = 8;

    /**
     * Ints per vertex: colour, then packed light.
     */
    private static final int INTS = 2;

    /**
     * Scratch for replaying positions.
     */
    private final Vector4f position = new Vector4f();

    /**
     * Scratch for replaying normals.
     */
    private final Vector3f normal = new Vector3f();

    /**
     * Room for 64 vertices at first. grow enlarges both arrays together.
     */
    private float[] floats = new float[FLOATS * 64];

    private int[] ints = new int[INTS * 64];

    /**
     * Vertices kept so far. Slots past this count may still hold old data.
     */
    private int vertices;

    /**
     * Offset applied as vertices are kept rather than on replay.
     */
    private float shiftX;

    private float shiftY;

    private float shiftZ;

    /**
     * The offset is added here, at keep time, so replay only applies the pose.
     */
    public VertexConsumer addVertex(float x, float y, float z) {
        int at = this.start();
        this.floats[at * FLOATS] = x + this.shiftX;
        this.floats[at * FLOATS + 1] = y + this.shiftY;
        this.floats[at * FLOATS + 2] = z + this.shiftZ;
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        int at = this.start();
        int f = at * FLOATS;
        this.floats[f] = x + this.shiftX;
        this.floats[f + 1] = y + this.shiftY;
        this.floats[f + 2] = z + this.shiftZ;
        this.floats[f + 3] = u;
        this.floats[f + 4] = v;
        this.floats[f + 5] = normalX;
        this.floats[f + 6] = normalY;
        this.floats[f + 7] = normalZ;
        this.ints[at * INTS] = color;
        this.ints[at * INTS + 1] = light;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        // This and the other setters write to the last vertex started. They need at least one
        // vertex kept, or the index is -1.
        this.ints[(this.vertices - 1) * INTS] = argb;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // ARGB is packed with alpha on top. For example, (255, 128, 0, 255) gives 0xFFFF8000.
        // Channels are expected in 0–255; larger values spill into the next channel.
        this.ints[(this.vertices - 1) * INTS] = alpha << 24 | red << 16 | green << 8 | blue;
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        // Line width is not kept.
        return this;
    }

    public VertexConsumer setNormal(float x, float y, float z) {
        int f = (this.vertices - 1) * FLOATS;
        this.floats[f + 5] = x;
        this.floats[f + 6] = y;
        this.floats[f + 7] = z;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.floats[(this.vertices - 1) * FLOATS + 3] = u;
        this.floats[(this.vertices - 1) * FLOATS + 4] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // The overlay is not kept; replay always uses no overlay.
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        // Block light goes in the low 16 bits and sky light in the high 16 bits. For example,
        // (240, 240) gives 0x00F000F0.
        this.ints[(this.vertices - 1) * INTS + 1] = u & 0xFFFF | v << 16;
        return this;
    }

    public VertexConsumer setUv3(float u, float v) {
        return this;
    }

    /**
     * Appends every vertex of {@code more}.
     *
     * @param more vertices to add
     */
    void addAll(KeptSides more) {
        // The grow happens first, so the copies below land just past the current vertices.
        this.grow(this.vertices + more.vertices);
        System.arraycopy(more.floats, 0, this.floats, this.vertices * FLOATS, more.vertices * FLOATS);
        System.arraycopy(more.ints, 0, this.ints, this.vertices * INTS, more.vertices * INTS);
        this.vertices += more.vertices;
    }

    /**
     * Empties the buffer while keeping its capacity.
     */
    void clear() {
        // Old values stay in the arrays. start refills each slot as it is reused.
        this.vertices = 0;
    }

    /**
     * Hands every kept vertex to {@code into}, transformed by {@code pose}.
     *
     * @param pose position and normal transform
     * @param into consumer the vertices are handed to
     */
    void replay(PoseStack.Pose pose, VertexConsumer into) {
        Matrix4f matrix = pose.pose();
        for (int at = 0; at < this.vertices; at++) {
            int f = at * FLOATS;
            // W is set to 1 so the pose's translation applies to positions.
            this.position.set(this.floats[f], this.floats[f + 1], this.floats[f + 2], 1.0F).mul(matrix);
            pose.transformNormal(this.normal.set(this.floats[f + 5], this.floats[f + 6], this.floats[f + 7]), this.normal);
            into.addVertex(this.position.x(), this.position.y(), this.position.z(), this.ints[at * INTS],
                this.floats[f + 3], this.floats[f + 4], OverlayTexture.NO_OVERLAY, this.ints[at * INTS + 1],
                this.normal.x(), this.normal.y(), this.normal.z());
        }
    }

    /**
     * Sets the offset added to the positions of vertices kept from now on.
     *
     * @param x X offset
     * @param y Y offset
     * @param z Z offset
     */
    void shift(float x, float y, float z) {
        this.shiftX = x;
        this.shiftY = y;
        this.shiftZ = z;
    }

    /**
     * @return number of quads kept
     */
    int sides() {
        // The count assumes vertices arrive as quads. A partial quad is dropped, so 10 vertices
        // count as 2.
        return this.vertices / 4;
    }

    private void grow(int needed) {
        if (needed * FLOATS > this.floats.length) {
            // The buffer at least doubles. With 64 kept, the 65th vertex grows it to max(65, 128)
            // = 128. A large addAll can go straight to the size it needs.
            int size = Math.max(needed, this.vertices * 2);
            this.floats = Arrays.copyOf(this.floats, size * FLOATS);
            this.ints = Arrays.copyOf(this.ints, size * INTS);
        }
    }

    /**
     * Reserves the next vertex with default values.
     *
     * @return index of the vertex
     */
    private int start() {
        this.grow(this.vertices + 1);
        int at = this.vertices++;
        // Defaults for anything the caller doesn't set: zeroed floats, opaque white, no light.
        Arrays.fill(this.floats, at * FLOATS, at * FLOATS + FLOATS, 0F);
        // -1 is 0xFFFFFFFF, opaque white.
        this.ints[at * INTS] = -1;
        this.ints[at * INTS + 1] = 0;
        return at;
    }
}
