/*
 * Keeps a client-side graph for each dimension, filled from a sync tag and read by dimension key.
 * applyClientSync rebuilds the graph of each dimension listed in the tag and stores it over any
 * earlier entry. Dimensions missing from the tag keep their old graph until clear empties the
 * whole map. get never returns null, because unknown dimensions fall back to a shared empty graph.
 */
package dev.samp.sampcoasters.client.track.graph;

import dev.samp.sampcoasters.track.graph.CoasterPathGraph;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class CoasterPathGraphManagerClient {
    /**
     * One instance is returned for every dimension that has no synced graph.
     */
    private static final CoasterPathGraph EMPTY = new CoasterPathGraph();
    private static final Map<ResourceKey<Level>, CoasterPathGraph> GRAPHS = new HashMap<>();

    private CoasterPathGraphManagerClient() {}

    public static CoasterPathGraph get(Level level) {
        CoasterPathGraph g = GRAPHS.get(level.dimension());
        return g != null ? g : EMPTY;
    }

    public static void applyClientSync(CompoundTag root) {
        Minecraft mc = Minecraft.getInstance();
        // Registries come from the loaded level first, then from the network connection. If
        // neither exists, the whole sync is dropped without storing anything.
        HolderLookup.Provider registries = mc.level != null
            ? mc.level.registryAccess()
            : (mc.getConnection() != null ? mc.getConnection().registryAccess() : null);

        if (registries == null) {
            return;
        }

        // Entries that are not compounds, or that have an empty dimension id, are skipped. A later
        // entry with the same id overwrites an earlier one.
        for (Tag entry : root.getListOrEmpty("Dimensions")) {
            if (!(entry instanceof CompoundTag dim)) {
                continue;
            }

            String dimId = dim.getStringOr("Dimension", "");

            if (dimId.isEmpty()) {
                continue;
            }

            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimId));
            // A missing "Graph" key is read as an empty compound rather than skipping the
            // dimension.
            CoasterPathGraph graph = CoasterPathGraph.read(dim.getCompoundOrEmpty("Graph"), registries);
            GRAPHS.put(key, graph);
        }
    }

    public static void clear() {
        GRAPHS.clear();
    }
}
