// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk column sent to a client (the stand-in has
// no light to send with it).
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final int x, z;
    private final ClientboundLevelChunkPacketData chunkData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
        // The light engine and the two sets are ignored; Minecraft's packet also carries light
        // data built from them.
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }
}
