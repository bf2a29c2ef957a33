// Stand-in for Minecraft's ServerboundMovePlayerPacket: where the client has moved its player, and whether it stands.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundMovePlayerPacket(double x, double y, double z, boolean onGround) implements Packet<Object> {
}
