// Stand-in for Flywheel's Material: how a mesh is shaded (never applied here).
package com.zurrtum.create.client.flywheel.api.material;

public interface Material {
}
