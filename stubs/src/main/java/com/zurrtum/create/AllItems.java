// Stand-in for Create's AllItems: the Create items the project uses, registered under the create namespace.
package com.zurrtum.create;

import com.zurrtum.create.content.equipment.wrench.WrenchItem;
import com.zurrtum.create.content.redstone.displayLink.DisplayLinkBlockItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public class AllItems {
    public static final WrenchItem WRENCH;
    public static final DisplayLinkBlockItem DISPLAY_LINK;

    static {
        Identifier id = Identifier.fromNamespaceAndPath("create", "wrench");
        WRENCH = Registry.register(BuiltInRegistries.ITEM, id, new WrenchItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(1)));
        id = Identifier.fromNamespaceAndPath("create", "display_link");
        DISPLAY_LINK = Registry.register(BuiltInRegistries.ITEM, id, new DisplayLinkBlockItem(AllBlocks.DISPLAY_LINK, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
