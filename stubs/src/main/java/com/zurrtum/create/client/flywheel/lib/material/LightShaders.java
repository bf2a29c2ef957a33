// Stand-in for Flywheel's LightShaders: how materials take block light (never applied here).
package com.zurrtum.create.client.flywheel.lib.material;

public enum LightShaders {
    SMOOTH, FLAT
}
