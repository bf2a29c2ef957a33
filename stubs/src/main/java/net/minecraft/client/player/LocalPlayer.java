// Stand-in for Minecraft's LocalPlayer: the client's own player in the client level.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** Closing a menu's screen tells the server, then leaves the menu here. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) Minecraft.getInstance().getConnection().send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }
}
