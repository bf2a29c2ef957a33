// Stand-in for Create's SequencedAssemblyItem: the half-made item of a sequenced assembly recipe.
package com.zurrtum.create.content.processing.sequenced;

import net.minecraft.world.item.Item;

public class SequencedAssemblyItem extends Item {
    public SequencedAssemblyItem(Properties properties) {
        super(properties);
    }
}
