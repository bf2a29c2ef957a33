// Stand-in for Create's CreateRegistries: Create's own registries that mods add to.
package com.zurrtum.create.api.registry;

import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.foundation.gui.menu.MenuType;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class CreateRegistries {
    public static final Registry<DisplaySource> DISPLAY_SOURCE = new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("create", "display_source")));
    public static final Registry<MenuType<?>> MENU_TYPE = new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("create", "menu_type")));
}
