// Stand-in for Create's AllBlockEntityTypes: the Create block entity types the stand-in places, under the create namespace.
package com.zurrtum.create;

import com.zurrtum.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {
    public static final BlockEntityType<DisplayLinkBlockEntity> DISPLAY_LINK = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("create", "display_link"), new BlockEntityType<>(DisplayLinkBlockEntity::new, Set.of(AllBlocks.DISPLAY_LINK)));
}
