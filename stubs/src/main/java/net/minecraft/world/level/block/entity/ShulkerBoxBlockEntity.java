// Stand-in for Minecraft's ShulkerBoxBlockEntity: named only (no shulker boxes exist in the stand-in).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ShulkerBoxBlockEntity extends BlockEntity {
    protected ShulkerBoxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
