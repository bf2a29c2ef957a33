// Stand-in for Create's SpecialModels: Flywheel models made from partial models.
package com.zurrtum.create.client.foundation.render;

import com.zurrtum.create.client.flywheel.api.model.Model;
import com.zurrtum.create.client.flywheel.lib.model.baked.BakedModelBuilder;
import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;

public class SpecialModels {
    /** The partial model as one flat-lit chunk model. */
    public static Model flatChunk(PartialModel partial) {
        return new BakedModelBuilder(partial.get()).build();
    }
}
