/*
 * Converts the library's saved values to and from NBT: an id as four ints, a pose as lists of
 * doubles under "at", "turn" and "pivot", and block entity data through the game's own save and
 * load. The pose writer and reader form a pair, so keys, list lengths and element order must
 * change in both together.
 */
package dev.samp.sampphysics.save;

import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.geometry.Pose;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * How ids, numbers, poses and block entities are written in the library's tags.
 */
public final class PodTag {
    private PodTag() {
    }

    /** The id under the key, or null when it is missing or not four ints. */
    @Nullable
    public static UUID id(final CompoundTag tag, final String key) {
        if (!(tag.get(key) instanceof IntArrayTag array) || array.getAsIntArray().length != 4) return null;
        final int[] ints = array.getAsIntArray();
        // Each long is rebuilt from two ints, the high one shifted up and the low one masked so
        // its sign does not spread; ints {0, -1} give 0x00000000FFFFFFFF, not -1.
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public static Tag ints(final UUID id) {
        final long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        // Splits each long into its high and low 32 bits in the order id reads them back, so
        // id(ints(u)) returns u.
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static ListTag numbers(final double... numbers) {
        final ListTag list = new ListTag();
        for (final double number : numbers) list.add(DoubleTag.valueOf(number));
        return list;
    }

    public static CompoundTag pose(final PodPose pose) {
        final CompoundTag tag = new CompoundTag();
        tag.put("at", numbers(pose.position().x(), pose.position().y(), pose.position().z()));
        // The quaternion is stored in x, y, z, w order, which the reader follows.
        tag.put("turn", numbers(pose.rotation().x(), pose.rotation().y(), pose.rotation().z(), pose.rotation().w()));
        tag.put("pivot", numbers(pose.pivot().x(), pose.pivot().y(), pose.pivot().z()));
        return tag;
    }

    /** Reads a pose written by {@link #pose(PodPose)}; null when a part is missing or not a number. */
    @Nullable
    public static Pose pose(final CompoundTag tag) {
        final ListTag at = tag.getListOrEmpty("at"), turn = tag.getListOrEmpty("turn"), pivot = tag.getListOrEmpty("pivot");
        // Exact lengths are required, so a list of the wrong size gives null rather than a partly
        // read pose.
        if (at.size() != 3 || turn.size() != 4 || pivot.size() != 3) return null;
        final Pose pose = new Pose();
        // A missing or non-numeric entry reads as NaN, which the finiteness check below turns into
        // null instead of a pose with made-up values.
        pose.position().set(at.getDoubleOr(0, Double.NaN), at.getDoubleOr(1, Double.NaN), at.getDoubleOr(2, Double.NaN));
        pose.rotation().set(turn.getDoubleOr(0, Double.NaN), turn.getDoubleOr(1, Double.NaN), turn.getDoubleOr(2, Double.NaN), turn.getDoubleOr(3, Double.NaN));
        pose.pivot().set(pivot.getDoubleOr(0, Double.NaN), pivot.getDoubleOr(1, Double.NaN), pivot.getDoubleOr(2, Double.NaN));
        return pose.position().isFinite() && pose.pivot().isFinite() && pose.rotation().isFinite() ? pose : null;
    }

    public static CompoundTag blockEntityData(final BlockEntity entity, final HolderLookup.Provider registries) {
        // Leaves out the id and position, so the data can be loaded into a block entity at another
        // place.
        return entity.saveWithoutMetadata(registries);
    }

    /** Gives the block entity at the position the saved data. */
    public static void loadBlockEntity(final Level level, final BlockPos pos, final CompoundTag data) {
        final BlockEntity entity = level.getBlockEntity(pos);
        // With no block entity at the position the data is dropped.
        if (entity == null) return;
        // Problems in the data are discarded, not reported; setChanged then marks the entity so
        // the loaded state is saved.
        entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
        entity.setChanged();
    }
}
