// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, read from and written to <folder>/<namespace>/<path>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<Identifier, SavedData> cache = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type.id());
        if (data != null) {
            return data;
        }
        data = read(type);
        if (data == null) {
            data = type.constructor().get();
            data.setDirty();
        }
        cache.put(type.id(), data);
        types.put(type.id(), type);
        return data;
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            return type.codec().parse(NbtOps.INSTANCE, root.getCompoundOrEmpty("data")).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    /** Writes every dirty entry. */
    public void saveAndJoin() {
        // Entries are written one after another on the calling thread, where Minecraft writes them
        // on its IO pool and waits.
        cache.forEach((id, data) -> {
            if (data.isDirty()) {
                write(types.get(id), data);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        // Only the data key is written here; Minecraft also stores a DataVersion beside it.
        CompoundTag root = new CompoundTag();
        root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow());
        Path file = file(type);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + file, e);
        }
        data.setDirty(false);
    }
}
