// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode, its use of items on blocks, its breaking.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;
    private BlockPos destroyPos;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameType; }

    /** Sets the mode and the abilities it grants; false if it was already set. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        Abilities a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.mayfly = a.invulnerable;
        a.flying = type == GameType.SPECTATOR || a.flying && a.mayfly;
        a.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        return true;
    }

    /**
     * A right click on a block: Fabric's UseBlockCallback, then (unless sneaking with something in hand) the block's
     * use with the item and without it, then the item's own use on the block
     * (which uses up nothing in creative).
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        InteractionResult event = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (event != InteractionResult.PASS) return event;
        if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && holding)) {
            InteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) return r;
            if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                r = state.useWithoutItem(level, player, hit);
                if (r.consumesAction()) return r;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult r = stack.getItem().useOn(new UseOnContext(player, hand, hit));
        if (gameType == GameType.CREATIVE) stack.setCount(count);
        return r;
    }

    /** A right click with nothing targeted: Fabric's UseItemCallback, then the item's own use (which uses up nothing in creative). */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResult event = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (event != InteractionResult.PASS) return event;
        if (gameType == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult r = stack.getItem().use(level, player, hand);
        if (gameType == GameType.CREATIVE) stack.setCount(count);
        return r;
    }

    /**
     * A digging action from the client, only within reach of the block (plus one): at the start Fabric's attack-block
     * listeners (a result other than PASS stops it), then creative (or an instant break) breaks at once, survival when
     * the client stops.
     */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face) {
        ServerLevel level = player.level();
        if (!player.isWithinBlockInteractionRange(pos, 1.0)) return;
        switch (action) {
            case START_DESTROY_BLOCK -> {
                destroyPos = null;
                if (AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos, face) != InteractionResult.PASS) return;
                if (level.getBlockState(pos).isAir() || player.blockActionRestricted(level, pos, gameType)) return;
                if (gameType.isCreative() || level.getBlockState(pos).getDestroyProgress(player, level, pos) >= 1.0F) destroyBlock(pos);
                else destroyPos = pos.immutable();
            }
            case STOP_DESTROY_BLOCK -> {
                if (pos.equals(destroyPos)) destroyBlock(pos);
                destroyPos = null;
            }
            case ABORT_DESTROY_BLOCK -> destroyPos = null;
        }
    }

    /**
     * The player breaks a block: Fabric's BEFORE (false cancels), the block's playerWillDestroy, its removal, its
     * drops (not in creative, nor without the right tool), then Fabric's AFTER.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, be)) return false;
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        if (gameType != GameType.CREATIVE && player.hasCorrectToolForDrops(broken)) {
            broken.getBlock().playerDestroy(level, player, pos, broken, be, player.getMainHandItem().copy());
        }
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, broken, be);
        return true;
    }
}
