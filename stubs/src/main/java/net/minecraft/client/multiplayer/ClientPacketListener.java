// Stand-in for Minecraft's ClientPacketListener: the client's end of the in-process connection; packets for the
// server go to the host, which hands them to the server's side.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;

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
}
