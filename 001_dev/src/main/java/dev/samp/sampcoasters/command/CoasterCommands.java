/*
 * Builds the server-side /sampcoasters command tree and the handlers behind each branch. The
 * handlers read loaded carts, bug-report details and the mod's settings, and answer in chat
 * through translatable messages. Setting edits go through Config, and both reload and a successful
 * change push the new config to every connected client. A lookup helper resolves a setting name to
 * its option or throws a command error, and an entry formatter is shared by the listing and
 * single-setting replies.
 */
package dev.samp.sampcoasters.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import dev.samp.sampcoasters.BugReportInfo;
import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.network.ConfigEditPayloads;
import dev.samp.sampcoasters.track.cart.CoasterCarts;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.SettingsFile;
import dev.samp.sampphysics.api.UpdateChecker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;

/**
 * The /sampcoasters command tree, server-side. Status and help are open to every player; info,
 * carts, reload and config are gated behind gamemaster permission.
 */
public final class CoasterCommands {

    /** Cap on cart lines returned by /sampcoasters carts; the header line carries the total. */
    private static final int MOST_LISTED = 20;

    /** The help topics the server can print. */
    private static final String[] HELP = {"status", "carts", "info", "config", "reload", "updates", "physics"};

    /** A setting name does not exist — the key is reported back so the typo is plain to see. */
    private static final DynamicCommandExceptionType NO_SUCH_SETTING =
            new DynamicCommandExceptionType(name -> Component.translatable("sampcoasters.command.config.unknown", name));

    /** A value was rejected for the named setting. */
    private static final DynamicCommandExceptionType BAD_VALUE =
            new DynamicCommandExceptionType(name -> Component.translatable("sampcoasters.command.config.bad_value", name));

    /**
     * Only static members are used, so no instances are made.
     */
    private CoasterCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // One predicate gates info, carts, reload and the config subtree; a bare /sampcoasters
        // runs status, and the updates branch is added here without that requirement.
        Predicate<CommandSourceStack> gamemaster = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
        // Under config, a setting alone shows it, "reset" calls change with null, and any other
        // single word is taken as the new value, so values cannot contain spaces.
        dispatcher.register(Commands.literal("sampcoasters")
            .executes(CoasterCommands::status)
            .then(Commands.literal("status").executes(CoasterCommands::status))
            .then(Commands.literal("help").executes(CoasterCommands::help))
            .then(Commands.literal("info").requires(gamemaster).executes(CoasterCommands::info))
            .then(Commands.literal("carts").requires(gamemaster).executes(CoasterCommands::carts))
            .then(Commands.literal("reload").requires(gamemaster).executes(CoasterCommands::reload))
            .then(UpdateChecker.updatesCommand("sampcoasters"))
            .then(Commands.literal("config").requires(gamemaster)
                .executes(CoasterCommands::settings)
                .then(Commands.argument("setting", StringArgumentType.word())
                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(Config.values().keySet(), builder))
                    .executes(CoasterCommands::setting)
                    .then(Commands.literal("reset").executes(context -> change(context, null)))
                    .then(Commands.argument("value", StringArgumentType.word())
                        .executes(context -> change(context, StringArgumentType.getString(context, "value")))))));
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        var source = context.getSource();
        // When the mod container is not found the version shows as "?".
        String version = FabricLoader.getInstance().getModContainer("sampcoasters")
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("?");
        int carts = CoasterCarts.loadedIn(source.getLevel()).size();
        source.sendSuccess(() -> Component.translatable("sampcoasters.command.status", version, BugReportInfo.physics, carts), false);
        // The result is the loaded cart count, so command blocks and execute chains can read it.
        return carts;
    }

    private static int help(CommandContext<CommandSourceStack> context) {
        for (String topic : HELP)
            context.getSource().sendSuccess(() -> Component.translatable("sampcoasters.command.help." + topic), false);
        return HELP.length;
    }

    /**
     * The {@link BugReportInfo} pieces, laid out one per line for the operator.
     */
    private static int info(CommandContext<CommandSourceStack> context) {
        var source = context.getSource();
        // The header is split on " | " into one line per piece and copied into an ArrayList,
        // because the list from List.of cannot take the added lines.
        List<String> lines = new ArrayList<>(List.of(BugReportInfo.header().split(" \\| ")));
        lines.add("Physics library: " + BugReportInfo.physics);
        lines.add("Related mods: " + BugReportInfo.mods());
        lines.add("Changed settings: " + BugReportInfo.settings());
        lines.add("Report problems at: " + BugReportInfo.issues());
        for (String line : lines) source.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    /**
     * Lists the loaded carts, nearest first; each entry suggests a teleport to it when clicked.
     */
    private static int carts(CommandContext<CommandSourceStack> context) {
        var source = context.getSource();
        Vec3 from = source.getPosition();
        List<ServerPod> found = CoasterCarts.loadedIn(source.getLevel());
        if (found.isEmpty()) {
            source.sendFailure(Component.translatable("sampcoasters.command.carts.none"));
            // With no carts loaded the reply is a failure and the result is 0.
            return 0;
        }
        // Squared distance gives the same nearest-first order as true distance without a square
        // root per comparison.
        found.sort(Comparator.comparingDouble(cart -> cart.pose().position().distanceSquared(from.x, from.y, from.z)));
        // With 35 carts, shown is 20 and the "some" header quotes 35 and 20; with 12 carts, shown
        // is 12 and the "all" header is used.
        int shown = Math.min(found.size(), MOST_LISTED);
        source.sendSuccess(() -> Component.translatable(shown < found.size()
            ? "sampcoasters.command.carts.some" : "sampcoasters.command.carts.all", found.size(), shown), false);
        for (ServerPod cart : found.subList(0, shown)) {
            Vector3dc at = cart.pose().position();
            // The suggested teleport is one block above the cart's position, so a cart at y 64.0
            // offers 65.0, while the entry text shows the unshifted y.
            String spot = number(at.x()) + " " + number(at.y() + 1) + " " + number(at.z());
            source.sendSuccess(() -> Component.translatable("sampcoasters.command.carts.entry",
                number(at.x()), number(at.y()), number(at.z()), number(at.distance(from.x, from.y, from.z))
            ).withStyle(style -> style.withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent.SuggestCommand("/tp @s " + spot))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("sampcoasters.command.carts.hint")))), false);
        }
        // The result is the total found, not the number listed.
        return found.size();
    }

    private static String number(double value) {
        // Locale.ROOT keeps a '.' decimal separator whatever the server's locale, so 12.345 prints
        // as "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** Reloads this mod's config and sends it to every connected client. */
    private static int reload(CommandContext<CommandSourceStack> context) {
        // Loading comes before the broadcast so clients receive the reloaded values; the success
        // message is also relayed to other operators.
        Config.load();
        ConfigEditPayloads.sendToAll(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Component.translatable("sampcoasters.command.reload"), true);
        return 1;
    }

    /**
     * Lists every setting with its current value and its default.
     */
    private static int settings(CommandContext<CommandSourceStack> context) {
        List<SettingsFile.Option> options = Config.options();
        for (SettingsFile.Option option : options) {
            context.getSource().sendSuccess(() -> entry(option), false);
        }
        // The result is the number of settings listed.
        return options.size();
    }

    private static int setting(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        SettingsFile.Option option = option(StringArgumentType.getString(context, "setting"));
        source.sendSuccess(() -> entry(option), false);
        // A range line is printed only when the option has a minimum.
        if (option.min() != null) {
            source.sendSuccess(() -> Component.translatable("sampcoasters.command.config.range",
                String.valueOf(option.min()), String.valueOf(option.max())), false);
        }
        for (String comment : option.comments()) {
            source.sendSuccess(() -> Component.literal(comment).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Boolean settings accept only "true" or "false"; everything else is up to Config.set. The
     * value the reply quotes is read back afterwards, so it shows what is actually in force.
     */
    private static int change(CommandContext<CommandSourceStack> context, String text) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "setting");
        SettingsFile.Option option = option(name);
        // The current value is captured before any change so the reply can quote old and new.
        String before = String.valueOf(option.value().get());
        // Null means reset, so the default's string form is written back through the same path as
        // a typed value.
        String wanted = text == null ? String.valueOf(option.value().standard()) : text;
        boolean yesOrNo = option.value().standard() instanceof Boolean;
        // For boolean settings, text other than exactly "true" or "false" skips Config.set and
        // falls through to the same BAD_VALUE error as a value Config.set rejects.
        if (!yesOrNo || wanted.equals("true") || wanted.equals("false")) {
            if (Config.set(name, wanted)) {
                ConfigEditPayloads.sendToAll(context.getSource().getServer());
                // Reading the value back after the set lets the reply show what is actually in
                // force.
                String now = String.valueOf(option.value().get());
                context.getSource().sendSuccess(() -> Component.translatable("sampcoasters.command.config.set", name, now, before), true);
                return 1;
            }
        }
        throw BAD_VALUE.create(name);
    }

    private static SettingsFile.Option option(String name) throws CommandSyntaxException {
        // A linear search over the options, matched on pathTo; the first match wins and no match
        // throws NO_SUCH_SETTING with the name given.
        for (SettingsFile.Option option : Config.options()) {
            if (option.pathTo().equals(name)) return option;
        }
        throw NO_SUCH_SETTING.create(name);
    }

    private static Component entry(SettingsFile.Option option) {
        // The entry carries the setting's path, its current value and its default, all as strings.
        return Component.translatable("sampcoasters.command.config.entry", option.pathTo(),
            String.valueOf(option.value().get()), String.valueOf(option.value().standard()));
    }
}
