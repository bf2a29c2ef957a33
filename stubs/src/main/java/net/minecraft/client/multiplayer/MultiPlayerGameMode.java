// Stand-in for Minecraft's MultiPlayerGameMode: the client side of the player's game mode, block use and block
// breaking (the client predicts a break and sends the matching action packet to the server).
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.prediction.PredictiveAction;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private boolean isDestroying;
    private int destroyDelay;
    private int sequence;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
    }

    /**
     * The client's half of using the held item on a block: the client-side use-block listeners. The item's or
     * block's own use runs on the server, where the interaction is sent next.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        return UseBlockCallback.EVENT.invoker().interact(player, minecraft.level, hand, hit);
    }

    /** The client's half of a right click with nothing targeted: Fabric's use-item listeners, then the item's use as a prediction. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult r = UseItemCallback.EVENT.invoker().interact(player, minecraft.level, hand);
        return r != InteractionResult.PASS ? r : player.getItemInHand(hand).getItem().use(minecraft.level, player, hand);
    }

    /** The client's half of a right click on an entity: Fabric's use-entity listeners, then the interaction as a prediction. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult r = UseEntityCallback.EVENT.invoker().interact(player, minecraft.level, hand, target, null);
        return r != InteractionResult.PASS ? r : player.interactOn(target, hand);
    }

    /** A click on a slot of the open menu: predicted on the client's menu, then sent to the server's. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        if (player.containerMenu == null || player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slot, button, input, player);
        minecraft.getConnection().send(new ServerboundContainerClickPacket(containerId, slot, button, input));
    }

    /**
     * Starts breaking: Fabric's attack-block listeners first (a result other than PASS stops the attack), then at once in
     * creative, else a survival session that continueDestroyBlock advances.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        InteractionResult attack = AttackBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND, pos, face);
        if (attack != InteractionResult.PASS) return attack.consumesAction();
        if (minecraft.player.blockActionRestricted(minecraft.level, pos, localPlayerMode)) return false;
        if (localPlayerMode.isCreative()) {
            startPrediction(minecraft.level, seq -> {
                destroyBlock(pos);
                return new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face, seq);
            });
            destroyDelay = 5;
        } else if (!isDestroying || !pos.equals(destroyBlockPos)) {
            if (isDestroying) stopDestroyBlock();
            isDestroying = true;
            destroyBlockPos = pos.immutable();
            destroyProgress = 0.0F;
            startPrediction(minecraft.level, seq ->
                new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face, seq));
        }
        return true;
    }

    /** One tick of holding attack on a block. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        ensureHasSentCarriedItem();
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (localPlayerMode.isCreative() || !isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) {
            isDestroying = false;
            return false;
        }
        destroyProgress += state.getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            startPrediction(minecraft.level, seq -> {
                destroyBlock(pos);
                return new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face, seq);
            });
            destroyProgress = 0.0F;
            destroyDelay = 5;
        }
        minecraft.level.destroyBlockProgress(minecraft.player.getId(), destroyBlockPos, isDestroying ? (int) (destroyProgress * 10.0F) : -1);
        return true;
    }

    public void stopDestroyBlock() {
        if (isDestroying) {
            minecraft.getConnection().send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK,
                destroyBlockPos, Direction.DOWN, 0));
            minecraft.level.destroyBlockProgress(minecraft.player.getId(), destroyBlockPos, -1);
        }
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    /** The client's prediction of a break: the block goes at once, before the server confirms. */
    public boolean destroyBlock(BlockPos pos) {
        return minecraft.level.destroyBlock(pos, false, minecraft.player);
    }

    /** The selected hotbar slot is shared with the server's copy of the player by the host, so there is nothing to send. */
    private void ensureHasSentCarriedItem() {
    }

    private void startPrediction(ClientLevel level, PredictiveAction action) {
        minecraft.getConnection().send(action.predict(++sequence));
    }
}
