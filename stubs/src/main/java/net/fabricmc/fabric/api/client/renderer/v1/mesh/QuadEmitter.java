// Stand-in for Fabric Renderer API's QuadEmitter: a quad being built; emit hands it on and starts the next.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadEmitter extends MutableQuadView {
    QuadEmitter emit();
}
