package foundry.veil.api.network.handler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Packet context for the server side.
 */
public interface ServerPacketContext extends PacketContext {


    /**
     * @return The server player that received the packet
     */
    @Override
    ServerPlayer player();

    /**
     * @return the Minecraft server {@link MinecraftServer}
     */
    default MinecraftServer server() {
        // The server is reached through the player's level, so it is only available while the
        // player is in a level.
        return this.player().level().getServer();
    }

    /**
     * @return the Minecraft level. Which is the server level.
     */
    @Override
    default Level level() {
        // Has the same body as the inherited default; the override only restates that this level
        // belongs to the server player.
        return player().level();
    }

}
