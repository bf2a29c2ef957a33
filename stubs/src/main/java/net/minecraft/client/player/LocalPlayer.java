// Stand-in for Minecraft's LocalPlayer: the client's own player in the client level.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** What the camera entity's look meets within this player's block reach. */
    public HitResult raycastHitResult(float partialTick, Entity camera) {
        return camera.pick(blockInteractionRange(), partialTick, false);
    }

    /** Closing a menu's screen tells the server, then leaves the menu here. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) Minecraft.getInstance().getConnection().send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }
}
