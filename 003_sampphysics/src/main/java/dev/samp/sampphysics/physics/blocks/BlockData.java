package dev.samp.sampphysics.physics.blocks;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * The physics data the server sent this client: its block data files by name, and its world values.
 */
public final class BlockData {
    private static volatile Map<String, String> files = Map.of();
    private static volatile CompoundTag world = new CompoundTag();

    private BlockData() {
    }

    public static void takeFromServer(final Map<String, String> sent) {
        files = Map.copyOf(sent);
    }

    public static void takeWorldFromServer(final CompoundTag sent) {
        world = sent.copy();
    }
}
