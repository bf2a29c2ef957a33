/*
 * Registers a server end-of-tick handler that checks every online player against Sable sub-level
 * plots. Players found inside a plot are teleported to the position Sable projects out of it, and
 * each move is logged.
 */
package dev.samp.sampcoasters;

import dev.ryanhcode.sable.Sable;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerPlayer;

/**
 * Once a second, moves any player who is not riding anything out of a Sable sub-level plot they ended up inside.
 */
public final class CoasterPlayerPlotGuard {
    private CoasterPlayerPlotGuard() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The check runs only when the tick count is a multiple of 20: tick 40 passes and tick
            // 41 returns early.
            if (server.getTickCount() % 20 != 0) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                try {
                    // Passengers are skipped, so riders stay inside the plot, and removed players
                    // are not moved.
                    if (player.isPassenger() || player.isRemoved()) continue;
                    var pos = player.position();
                    // A null result means the position lies in no plot, so the player is left
                    // alone.
                    if (Sable.HELPER.getContaining(player.level(), pos) == null) continue;
                    var fixed = Sable.HELPER.projectOutOfSubLevel(player.level(), pos);
                    CoasterDiag.log("PLOT GUARD: " + player.getPlainTextName()
                            + " was inside a sub-level plot at " + pos + " (not riding) -> moved to " + fixed);
                    player.teleportTo(fixed.x, fixed.y, fixed.z);
                } catch (Throwable t) {
                    CoasterDiag.log("plot guard failed", t);
                }
            }
        });
    }
}
