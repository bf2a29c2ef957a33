package dev.samp.sampcoasters.compat;

/**
 * Player calls behind stable names.
 */
public final class PlayerCompat {
    private PlayerCompat() {}

    /** The level a server player is in. */
    public static net.minecraft.server.level.ServerLevel serverLevel(net.minecraft.server.level.ServerPlayer player) {
        return player.level();
    }

    /** Show a message in chat, or on the action bar when overlay is true. */
    public static void displayClientMessage(net.minecraft.world.entity.player.Player player,
                                            net.minecraft.network.chat.Component message, boolean overlay) {
        player.displayClientMessage(message, overlay);
    }
}
