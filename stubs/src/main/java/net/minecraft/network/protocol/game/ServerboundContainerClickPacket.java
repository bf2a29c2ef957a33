// Stand-in for Minecraft's ServerboundContainerClickPacket: a click (left or right button, kind) on a slot of an open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

public record ServerboundContainerClickPacket(int containerId, int slot, int button, ContainerInput input) implements Packet<Object> {
}
