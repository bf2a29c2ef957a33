// Stand-in for Create's TransformableBlockEntity: a block entity that rewrites its data when its structure is turned.
package com.zurrtum.create.api.contraption.transformable;

import com.zurrtum.create.content.contraptions.StructureTransform;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface TransformableBlockEntity {
    void transform(BlockEntity be, StructureTransform transform);
}
