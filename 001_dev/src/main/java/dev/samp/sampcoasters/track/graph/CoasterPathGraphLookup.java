package dev.samp.sampcoasters.track.graph;

import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Side-aware {@link CoasterPathGraph} accessor: server levels use {@link CoasterPathGraphManager},
 * client levels use the client mirror.
 */
public final class CoasterPathGraphLookup {
	private CoasterPathGraphLookup() {
	}

	public static CoasterPathGraph get(Level level) {
		if (level instanceof ServerLevel sl) {
			return CoasterPathGraphManager.get(sl);
		}
		// On a non-client dist a non-server level gets an empty new graph each call, so changes to
		// it are lost.
		if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) {
			// Avoids loading client classes outside the client
			return new CoasterPathGraph();
		}
		return ClientHolder.get(level);
	}

	/**
	 * Nested class defers loading the client manager until get is first called on the client.
	 */
	private static final class ClientHolder {
		static CoasterPathGraph get(Level level) {
			return CoasterPathGraphManagerClient.get(level);
		}
	}
}
