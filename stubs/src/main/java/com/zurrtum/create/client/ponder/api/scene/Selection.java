// Stand-in for Ponder's Selection: a set of positions in a scene's world.
package com.zurrtum.create.client.ponder.api.scene;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

@FunctionalInterface
public interface Selection extends Predicate<BlockPos> {
}
