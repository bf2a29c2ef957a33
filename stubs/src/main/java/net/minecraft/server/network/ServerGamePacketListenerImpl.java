// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's server-side connection, here only its teleports.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    /** Vanilla packets have no client to reach in the stand-in (Fabric payloads go through ServerPlayNetworking). */
    public void send(Packet<?> packet) {
    }

    /** Moves the player; the axes listed as relative are offsets from where it is. */
    public void teleport(PositionMoveRotation change, Set<Relative> relatives) {
        Vec3 p = change.position();
        player.setPos(relatives.contains(Relative.X) ? player.getX() + p.x : p.x,
            relatives.contains(Relative.Y) ? player.getY() + p.y : p.y,
            relatives.contains(Relative.Z) ? player.getZ() + p.z : p.z);
        player.setYRot(relatives.contains(Relative.Y_ROT) ? player.getYRot() + change.yRot() : change.yRot());
        player.setXRot(relatives.contains(Relative.X_ROT) ? player.getXRot() + change.xRot() : change.xRot());
        player.setDeltaMovement(change.deltaMovement());
    }
}
