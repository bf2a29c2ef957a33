// Stand-in for Minecraft's ServerboundPickItemFromBlockPacket: the client's middle click on a block (with its data when
// Control is held).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ServerboundPickItemFromBlockPacket(BlockPos pos, boolean includeData) implements Packet<Object> {
}
