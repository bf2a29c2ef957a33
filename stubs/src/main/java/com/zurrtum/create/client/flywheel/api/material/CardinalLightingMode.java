// Stand-in for Flywheel's CardinalLightingMode: whether faces are shaded by their direction.
package com.zurrtum.create.client.flywheel.api.material;

public enum CardinalLightingMode {
    OFF, CHUNK, ALWAYS
}
