// Stand-in for Minecraft's ServerboundMovePlayerPacket: where the client looks and (if it moved its player) where it
// has moved it, and whether it stands.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean hasPos)
        implements Packet<Object> {
}
