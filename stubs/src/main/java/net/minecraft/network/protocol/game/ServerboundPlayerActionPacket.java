// Stand-in for Minecraft's ServerboundPlayerActionPacket: a player's digging action on a block face, with its prediction sequence.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) implements Packet<Object> {
    public enum Action {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK
    }
}
