// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk column sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLevelChunkWithLightPacket(int getX, int getZ) implements Packet<Object> {
    public int x() {
        return getX;
    }

    public int z() {
        return getZ;
    }
}
