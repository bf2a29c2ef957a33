// Stand-in for Flywheel's Model: meshes, each with its material.
package com.zurrtum.create.client.flywheel.api.model;

import com.zurrtum.create.client.flywheel.api.material.Material;

import java.util.List;

public interface Model {
    List<ConfiguredMesh> meshes();

    record ConfiguredMesh(Material material, Mesh mesh) {
    }
}
