// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's server-side connection: packets to the client
// (through the host), digging actions and item uses on blocks from it, and teleports.
package net.minecraft.server.network;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    /** Where packets for this player's client go (set by the host that holds the client). */
    public Consumer<Packet<?>> toClient = packet -> { };
    /** The id of the last teleport sent to the client, and where it put the player while the client has not accepted it. */
    private int awaitingTeleport;
    private Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public void send(Packet<?> packet) {
        toClient.accept(packet);
    }

    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        player.gameMode.handleBlockBreakAction(packet.pos(), packet.action(), packet.direction());
    }

    /** The movement keys the client holds: its sneak key is the player's. */
    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        player.setShiftKeyDown(packet.input().shift());
    }

    /**
     * Where the client's player looks and where it walked (a rider goes with its vehicle instead); ignored while the
     * client has not accepted the last teleport, as it was sent from before it.
     */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (awaitingPositionFromClient != null) return;
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        if (packet.hasPos() && !player.isPassenger()) player.setPos(packet.x(), packet.y(), packet.z());
    }

    public void handleAcceptTeleportPacket(ServerboundAcceptTeleportationPacket packet) {
        if (packet.id() == awaitingTeleport) awaitingPositionFromClient = null;
    }

    /**
     * The client's use of an item on a block: only within reach of the block (plus one) and with the point in or on
     * the block, where the player may interact; a use that does something swings the hand.
     */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        ServerLevel level = player.level();
        InteractionHand hand = packet.getHand();
        BlockHitResult hit = packet.getHitResult();
        BlockPos pos = hit.getBlockPos();
        if (!player.isWithinBlockInteractionRange(pos, 1.0)) return;
        Vec3 off = hit.getLocation().subtract(Vec3.atCenterOf(pos));
        if (Math.abs(off.x) >= 1.0000001 || Math.abs(off.y) >= 1.0000001 || Math.abs(off.z) >= 1.0000001) return;
        if (!level.mayInteract(player, pos)) return;
        InteractionResult result = player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit);
        if (result.consumesAction()) player.swing(hand, true);
    }

    /** A middle click on a block: its clone stack (the block a pod shows there) goes into the hand, as the creative pick does. */
    public void handlePickItemFromBlock(ServerboundPickItemFromBlockPacket packet) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(packet.pos());
        ItemStack stack = state.isAir() ? ItemStack.EMPTY : state.getCloneItemStack(level, packet.pos(), packet.includeData());
        if (!stack.isEmpty()) player.getInventory().addAndPickItem(stack);
    }

    /** A slot click on the open menu, if it is the one clicked and still valid; its changes go back to the client. */
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != packet.containerId() || !menu.stillValid(player)) return;
        menu.clicked(packet.slot(), packet.button(), packet.input(), player);
        menu.broadcastChanges();
    }

    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu != null && player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    /** Moves the player (the axes listed as relative are offsets from where it is) and tells the client where to. */
    public void teleport(PositionMoveRotation change, Set<Relative> relatives) {
        Vec3 p = change.position();
        player.setPos(relatives.contains(Relative.X) ? player.getX() + p.x : p.x,
            relatives.contains(Relative.Y) ? player.getY() + p.y : p.y,
            relatives.contains(Relative.Z) ? player.getZ() + p.z : p.z);
        player.setYRot(relatives.contains(Relative.Y_ROT) ? player.getYRot() + change.yRot() : change.yRot());
        player.setXRot(relatives.contains(Relative.X_ROT) ? player.getXRot() + change.xRot() : change.xRot());
        player.setDeltaMovement(change.deltaMovement());
        awaitingPositionFromClient = player.position();
        send(new ClientboundPlayerPositionPacket(++awaitingTeleport,
            new PositionMoveRotation(player.position(), player.getDeltaMovement(), player.getYRot(), player.getXRot())));
    }
}
