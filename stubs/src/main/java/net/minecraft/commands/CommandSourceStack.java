// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permissions, and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Feedback and failures always reach the source here, and the operators' note is plain grey.
 * Minecraft's checks whether the source accepts each kind and the feedback game rule, and
 * italicises the note.
 */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                              Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissions = permissions;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public PermissionSet permissions() { return permissions; }
    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }

    // Feedback to the source; with broadcastToOps, also a grey note to the other operators online.
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        source.sendSystemMessage(text);
        if (!broadcastToOps) return;
        Component note = Component.literal("[").append(displayName).append(": ").append(text).append("]").withStyle(ChatFormatting.GRAY);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != entity && player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) player.sendSystemMessage(note);
        }
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
