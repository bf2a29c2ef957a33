// Stand-in for Flywheel's Mesh: vertices and the triangle indices over them.
package com.zurrtum.create.client.flywheel.api.model;

import com.zurrtum.create.client.flywheel.api.vertex.MutableVertexList;

public interface Mesh {
    int vertexCount();

    void write(MutableVertexList out);

    int indexCount();

    IndexSequence indexSequence();

    /** Writes a mesh's indices to native memory. */
    interface IndexSequence {
        void fill(long ptr, int count);
    }
}
