// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the server moved the player (a teleport); the client
// answers with the teleport's id once it is there.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;

public record ClientboundPlayerPositionPacket(int id, PositionMoveRotation change) implements Packet<Object> {
}
