// Stand-in for Minecraft's ServerPlayer: a player on the server, with its game mode, connection and advancements.
package net.minecraft.server.level;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public PlayerAdvancements getAdvancements() { return advancements; }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** The permissions of the operator level the server's list gives this player (0 = none). */
    public PermissionSet permissions() { return PermissionSet.forLevel(server.getPlayerList().getOpLevel(nameAndId())); }

    /** The open menu's changes go to this player's client from now on. */
    public void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) {
                connection.send(new ClientboundContainerSetSlotPacket(m.containerId, slot, stack));
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) {
                connection.send(new ClientboundContainerSetSlotPacket(m.containerId, -1, stack));
            }
        });
    }

    /** The server closes the open menu and tells the client. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }

    /** Each tick an open menu that is no longer valid (its block gone, out of reach) is closed; else its changes are sent. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu == null) return;
        if (!containerMenu.stillValid(this)) closeContainer();
        else containerMenu.broadcastChanges();
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        stopRiding();
        connection.teleport(new PositionMoveRotation(new Vec3(x, y, z), Vec3.ZERO, getYRot(), getXRot()), Set.of());
    }
}
