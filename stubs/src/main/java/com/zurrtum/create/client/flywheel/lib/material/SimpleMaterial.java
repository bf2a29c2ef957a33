// Stand-in for Flywheel's SimpleMaterial: a material with settings copied from another and then changed.
package com.zurrtum.create.client.flywheel.lib.material;

import com.zurrtum.create.client.flywheel.api.material.CardinalLightingMode;
import com.zurrtum.create.client.flywheel.api.material.Material;

public record SimpleMaterial(LightShaders light, CardinalLightingMode cardinalLightingMode) implements Material {
    public static Builder builderOf(Material material) {
        // A material that is not a SimpleMaterial starts from fixed SMOOTH and CHUNK here, whereas
        // Flywheel copies its settings.
        return material instanceof SimpleMaterial s ? new Builder(s.light, s.cardinalLightingMode) : new Builder(LightShaders.SMOOTH, CardinalLightingMode.CHUNK);
    }

    public static final class Builder {
        private LightShaders light;
        private CardinalLightingMode cardinal;

        Builder(LightShaders light, CardinalLightingMode cardinal) {
            this.light = light;
            this.cardinal = cardinal;
        }

        public Builder light(LightShaders light) {
            this.light = light;
            return this;
        }

        public Builder cardinalLightingMode(CardinalLightingMode mode) {
            this.cardinal = mode;
            return this;
        }

        public SimpleMaterial build() {
            return new SimpleMaterial(light, cardinal);
        }
    }
}
