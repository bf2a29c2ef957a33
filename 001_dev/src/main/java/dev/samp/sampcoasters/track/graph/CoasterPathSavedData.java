package dev.samp.sampcoasters.track.graph;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/**
 * Persists the painted-path graphs of all dimensions in the overworld data storage.
 */
public class CoasterPathSavedData extends SavedData {

	public static final String DATA_ID = "sampcoasters_coaster_paths";
	private static final Identifier ID = Identifier.fromNamespaceAndPath("sampcoasters", DATA_ID);

	/**
	 * One graph is kept per dimension key, and all of them are stored in the overworld's data
	 * storage.
	 */
	private final Map<ResourceKey<Level>, CoasterPathGraph> graphs = new HashMap<>();

	/**
	 * Returns the graph for a dimension, creating an empty graph when needed.
	 */
	public CoasterPathGraph graphFor(ResourceKey<Level> dimension) {
		return this.graphs.computeIfAbsent(dimension, key -> new CoasterPathGraph());
	}

	/**
	 * Returns the live map of currently loaded graphs by dimension.
	 */
	public Map<ResourceKey<Level>, CoasterPathGraph> allGraphs() {
		// This is the backing map itself, so changes made through it change what gets saved.
		return this.graphs;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (Map.Entry<ResourceKey<Level>, CoasterPathGraph> e : this.graphs.entrySet()) {
			CompoundTag dim = new CompoundTag();
			dim.putString("Dimension", e.getKey().identifier().toString());
			dim.put("Graph", e.getValue().write(registries));
			list.add(dim);
		}
		tag.put("Dimensions", list);
		return tag;
	}

	/**
	 * Reads the persisted dimension graph list.
	 */
	private static CoasterPathSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
		CoasterPathSavedData data = new CoasterPathSavedData();
		ListTag list = tag.getListOrEmpty("Dimensions");
		for (int i = 0; i < list.size(); i++) {
			CompoundTag dim = list.getCompoundOrEmpty(i);
			// A missing Dimension string is parsed as an empty identifier. Graphs that share one
			// dimension key overwrite each other, so the last one read wins.
			Identifier id = Identifier.parse(dim.getStringOr("Dimension", ""));
			ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
			data.graphs.put(key, CoasterPathGraph.read(dim.getCompoundOrEmpty("Graph"), registries));
		}
		return data;
	}

	/**
	 * Persistence bridge used by Minecraft's saved-data storage.
	 */
	private static Codec<CoasterPathSavedData> codec(HolderLookup.Provider registries) {
		return CompoundTag.CODEC.<CoasterPathSavedData>xmap(tag -> CoasterPathSavedData.load(tag, registries), data -> data.save(new CompoundTag(), registries));
	}

	/**
	 * Saved-data type for coaster path graph storage.
	 */
	public static SavedDataType<CoasterPathSavedData> type(HolderLookup.Provider registries) {
		return new SavedDataType<CoasterPathSavedData>(ID, CoasterPathSavedData::new, CoasterPathSavedData.codec(registries), null);
	}

	/**
	 * Gets graph storage from the overworld, failing while the overworld is still loading.
	 */
	public static CoasterPathSavedData get(MinecraftServer server) {
		ServerLevel overworld = server.overworld();
		if (overworld == null) {
			throw new IllegalStateException("Coaster path saved data is unavailable while the overworld is still loading");
		}
		// computeIfAbsent creates empty storage on first use through the type's constructor.
		return overworld.getDataStorage().computeIfAbsent(type(overworld.registryAccess()));
	}

	/*
	 *	Gets graph storage from the overworld, falling back to the given level when it is the overworld; null otherwise.
	 */
	@Nullable
	public static CoasterPathSavedData tryGet(ServerLevel level) {
		// While the overworld is not yet available, only the overworld level itself can be used as
		// the storage. Any other dimension gets null.
		ServerLevel storage = level.getServer().overworld();
		if (storage == null) {
			if (!level.dimension().equals(Level.OVERWORLD)) {
				return null;
			}
			storage = level;
		}
		return storage.getDataStorage().computeIfAbsent(type(storage.registryAccess()));
	}

}
