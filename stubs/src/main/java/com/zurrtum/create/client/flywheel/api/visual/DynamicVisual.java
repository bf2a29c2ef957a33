// Stand-in for Flywheel's DynamicVisual: a visual updated every frame.
package com.zurrtum.create.client.flywheel.api.visual;

public interface DynamicVisual {
    /** What a frame update sees. */
    interface Context {
    }
}
