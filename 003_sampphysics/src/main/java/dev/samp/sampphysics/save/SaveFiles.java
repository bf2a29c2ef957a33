/*
 * Reads and writes compressed NBT files with no size limit on reads; a write first goes to a
 * sibling file ending ".new" and is then moved over the target, so the target holds either the old
 * contents or the whole new ones.
 */
package dev.samp.sampphysics.save;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * The library's files: compressed tags, written whole or not at all.
 */
public final class SaveFiles {
    private SaveFiles() {
    }

    public static CompoundTag read(final Path file) throws IOException {
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    }

    public static void write(final Path file, final CompoundTag tag) throws IOException {
        Files.createDirectories(file.getParent());
        final Path fresh = file.resolveSibling(file.getFileName() + ".new");
        NbtIo.writeCompressed(tag, fresh);
        // An atomic move fails instead of falling back to a partial copy.
        Files.move(fresh, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
