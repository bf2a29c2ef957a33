// Stand-in for Minecraft's ServerboundContainerClosePacket: the client closed the screen of an open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}
