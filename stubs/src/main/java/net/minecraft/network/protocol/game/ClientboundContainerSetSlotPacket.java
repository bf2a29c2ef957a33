// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: a slot of an open menu changed on the server (slot -1:
// the stack carried on the cursor).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack item) implements Packet<Object> {
}
