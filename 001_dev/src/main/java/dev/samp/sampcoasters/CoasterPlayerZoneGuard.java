package dev.samp.sampcoasters;

import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * Keeps players out of pod-zone geometry: while not riding, a player inside
 * a pod zone is moved to the matching world position.
 */
public final class CoasterPlayerZoneGuard {

	private CoasterPlayerZoneGuard() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Once per second (every 20 ticks).
			if (server.getTickCount() % 20 != 0) return;
			for (var player : server.getPlayerList().getPlayers()) {
				try {
					// Riders are left where they are; a zone is only cleared of players who are
					// not riding.
					if (player.isPassenger() || player.isRemoved()) continue;
					var pos = player.position();
					if (Pods.at(player.level(), pos) == null) continue;
					var fixed = PodWorld.toWorld(player.level(), pos);
					// The tag includes the position, so the diag log's per-tag throttle rarely
					// applies to it and each move counts toward the entry cap.
					CoasterDiag.log("ZONE GUARD: "
							+ player.getPlainTextName() + " was inside a pod zone at " + pos
							+ " (not riding) -> moved to " + fixed);
					player.teleportTo(fixed.x, fixed.y, fixed.z);
				} catch (Throwable t) {
					CoasterDiag.log("zone guard failed", t);
				}
			}
		});
	}
}
