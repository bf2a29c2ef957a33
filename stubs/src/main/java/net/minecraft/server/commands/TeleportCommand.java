// Stand-in for Minecraft's TeleportCommand: /teleport (and /tp) <location> moves the player running it there.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"teleport", "tp"}) {
            dispatcher.register(Commands.literal(name).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", Vec3Argument.vec3()).executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // A source that is not a player gives 0 silently, where Minecraft fails the
                    // command with an error.
                    if (!(source.getEntity() instanceof ServerPlayer player)) return 0;
                    Vec3 to = Vec3Argument.getVec3(context, "location");
                    player.teleportTo(player.level(), to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot(), true);
                    source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.location.single",
                        "Teleported %s to %s, %s, %s", player.getPlainTextName(), format(player.getX()), format(player.getY()),
                        format(player.getZ())), true);
                    return 1;
                })));
        }
    }

    private static String format(double d) {
        return String.format(Locale.ROOT, "%f", d);
    }
}
