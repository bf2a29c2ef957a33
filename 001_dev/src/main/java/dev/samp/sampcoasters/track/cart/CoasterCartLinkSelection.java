package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.compat.NbtCompat;
import dev.samp.sampphysics.api.Pod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * Chain-link “Link” target on the placement item (held coaster cart).
 */
public final class CoasterCartLinkSelection {

    private static final String LINK_TARGET_CUSTOM_TAG = "SampCoastersCartLinkTarget";

    private CoasterCartLinkSelection() {
    }

    /**
     * Persist {@code cartPodId} as the active link partner on {@code stack}; opposite of {@link #clearLinkTarget}.
     */
    public static void setLinkTarget(final ItemStack stack, final UUID cartPodId) {
        // The tag is copied and written back whole, so other custom-data fields on the stack
        // survive.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        NbtCompat.putUUID(tag, LINK_TARGET_CUSTOM_TAG, cartPodId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Clears only the link-selection UUID; leaves other {@link DataComponents#CUSTOM_DATA} fields.
     * When custom data becomes empty, removes the component entirely.
     */
    public static void clearLinkTarget(final ItemStack stack) {
        // A no-op when the stack has no custom data or no link key, so the component is never
        // touched needlessly.
        if (!stack.has(DataComponents.CUSTOM_DATA)) {
            return;
        }
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        if (!tag.contains(LINK_TARGET_CUSTOM_TAG)) {
            return;
        }
        tag.remove(LINK_TARGET_CUSTOM_TAG);
        // Removes the component rather than leaving empty custom data behind.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /** Link target {@link UUID} on the placement item stack, if set. */
    @Nullable
    public static UUID readLinkTarget(final ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) {
            return null;
        }
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        // A key that holds something other than a UUID reads as no target.
        if (!NbtCompat.hasUUID(tag, LINK_TARGET_CUSTOM_TAG)) {
            return null;
        }
        return NbtCompat.getUUID(tag, LINK_TARGET_CUSTOM_TAG);
    }

    public static boolean hasLinkTarget(final ItemStack stack) {
        // True only when a readable UUID is stored, not merely when the key exists.
        return readLinkTarget(stack) != null;
    }

    /**
     * Persists {@code cart} as link target and plays the item-frame “add” sound at the cart position.
     */
    public static void applyLinkTarget(final Level level, final ItemStack stack, final Pod cart) {
        setLinkTarget(stack, cart.id());
        var pos = cart.pose().position();
        // The null player means the sound is sent to every nearby player, including the one
        // linking.
        level.playSound(
            null,
            BlockPos.containing(pos.x(), pos.y(), pos.z()),
            SoundEvents.ITEM_FRAME_ADD_ITEM,
            SoundSource.BLOCKS,
            0.75F,
            1.0F
        );
    }
}
