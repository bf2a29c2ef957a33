// Stand-in for Minecraft's DataComponents: the vanilla item-stack component keys the project uses.
package net.minecraft.core.component;

import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;

public final class DataComponents {
    /**
     * These keys are built without a codec, so codec() gives null, unlike Minecraft's persistent
     * keys.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.<CustomData>builder().build();
    public static final DataComponentType<DyedItemColor> DYED_COLOR = DataComponentType.<DyedItemColor>builder().build();
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = DataComponentType.<BlockItemStateProperties>builder().build();

    private DataComponents() {}
}
