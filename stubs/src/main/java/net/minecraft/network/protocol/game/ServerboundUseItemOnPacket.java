// Stand-in for Minecraft's ServerboundUseItemOnPacket: the client's use of a held item on the block face it aims at.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public record ServerboundUseItemOnPacket(InteractionHand getHand, BlockHitResult getHitResult, int getSequence) implements Packet<Object> {
}
