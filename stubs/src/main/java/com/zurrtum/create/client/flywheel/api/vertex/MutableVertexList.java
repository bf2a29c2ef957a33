// Stand-in for Flywheel's MutableVertexList: per-vertex attributes, read and written by index.
package com.zurrtum.create.client.flywheel.api.vertex;

/**
 * Per-vertex attributes, read and written by vertex index, with one getter and one setter per
 * attribute.
 */
public interface MutableVertexList {
    float x(int i); float y(int i); float z(int i);
    float r(int i); float g(int i); float b(int i); float a(int i);
    float u(int i); float v(int i);
    int overlay(int i); int light(int i);
    float normalX(int i); float normalY(int i); float normalZ(int i);

    void x(int i, float x); void y(int i, float y); void z(int i, float z);
    void r(int i, float r); void g(int i, float g); void b(int i, float b); void a(int i, float a);
    void u(int i, float u); void v(int i, float v);
    void overlay(int i, int overlay); void light(int i, int light);
    void normalX(int i, float nx); void normalY(int i, float ny); void normalZ(int i, float nz);

    int vertexCount();
}
