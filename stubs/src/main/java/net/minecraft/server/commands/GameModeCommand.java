// Stand-in for Minecraft's GameModeCommand: /gamemode <survival|creative|adventure|spectator> sets the running player's mode.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("gamemode").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameType type : GameType.values()) {
            String name = type.name().toLowerCase(Locale.ROOT);
            // Each mode is its own literal with no target argument, unlike Minecraft's /gamemode,
            // which takes a mode argument and optional target players.
            command.then(Commands.literal(name).executes(context -> {
                // A source that is not a player gives 0 silently, where Minecraft fails the
                // command with an error.
                if (!(context.getSource().getEntity() instanceof ServerPlayer player) || !player.setGameMode(type)) return 0;
                context.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.gamemode.success.self",
                    "Set own game mode to %s", Component.translatableWithFallback("gameMode." + name, name)), true);
                return 1;
            }));
        }
        dispatcher.register(command);
    }
}
