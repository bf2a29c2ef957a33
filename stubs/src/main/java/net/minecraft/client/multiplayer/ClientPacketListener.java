// Stand-in for Minecraft's ClientPacketListener: the client's end of the in-process connection; packets for the
// server go to the host, which hands them to the server's side; chunks from the server are taken in here.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final Consumer<Packet<?>> toServer;

    /** A connection whose packets have nowhere to go: sending fails. */
    public ClientPacketListener(RegistryAccess registryAccess) {
        this(registryAccess, packet -> {
            throw new IllegalStateException("No server side is wired to this connection for " + packet);
        });
    }

    public ClientPacketListener(RegistryAccess registryAccess, Consumer<Packet<?>> toServer) {
        this.registryAccess = registryAccess;
        this.toServer = toServer;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void send(Packet<?> packet) {
        toServer.accept(packet);
    }

    /** A chunk from the server: the chunk cache takes its blocks, then its light is turned on with the level's light work. */
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        int x = packet.getX(), z = packet.getZ();
        ClientboundLevelChunkPacketData data = packet.getChunkData();
        level.getChunkSource().replaceWithPacketData(x, z, data.getReadBuffer(), data.getBlockEntitiesTagsConsumer(x, z));
        level.queueLightUpdate(() -> level.getLightEngine().setLightEnabled(new ChunkPos(x, z), true));
    }

    /** The server moved the player (a teleport): it is put there, looking that way, and the server told it arrived. */
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        PositionMoveRotation to = packet.change();
        player.setPos(to.position());
        player.setDeltaMovement(to.deltaMovement());
        player.setYRot(to.yRot());
        player.setXRot(to.xRot());
        send(new ServerboundAcceptTeleportationPacket(packet.id()));
    }

    /** A slot (or the carried stack) of the open menu as the server has it now. */
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        AbstractContainerMenu menu = Minecraft.getInstance().player.containerMenu;
        if (menu == null || menu.containerId != packet.containerId()) return;
        if (packet.slot() < 0) menu.setCarried(packet.item());
        else if (packet.slot() < menu.slots.size()) menu.slots.get(packet.slot()).set(packet.item());
    }

    /** The server closed the open menu: its screen closes. */
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player.containerMenu == null || mc.player.containerMenu.containerId != packet.containerId()) return;
        mc.player.containerMenu = null;
        mc.gui.setScreen(null);
    }
}
