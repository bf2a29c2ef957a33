// Stand-in for Minecraft's BlockItem: an item that places its block on use.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Places the block if the spot can be replaced and the state fits; one item is used unless creative. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !canPlace(context, state)) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        BlockItemStateProperties props = stack.get(DataComponents.BLOCK_STATE);
        if (props != null) state = props.apply(state);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Minecraft's BlockItem then also calls setPlacedBy, fills a block entity from the stack
        // and plays the place sound; this stub does none of these.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        return !mustSurvive() || state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    protected boolean mustSurvive() { return true; }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }
}
