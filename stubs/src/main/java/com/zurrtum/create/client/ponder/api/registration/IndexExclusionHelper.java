// Stand-in for Ponder's IndexExclusionHelper: where a plugin keeps items out of the Ponder index.
package com.zurrtum.create.client.ponder.api.registration;

import net.minecraft.world.level.block.Block;

public interface IndexExclusionHelper {
    /** Excludes every block of the class except {@code originalVariant}. */
    void excludeBlockVariants(Class<? extends Block> clazz, Block originalVariant);
}
