// Stand-in for Create's AllSoundEvents: Create's sounds, registered under the create namespace.
package com.zurrtum.create;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AllSoundEvents {
    public static final SoundEntry DENY = new SoundEntry("deny");
    public static final SoundEntry SCROLL_VALUE = new SoundEntry("scroll_value");
    public static final SoundEntry WRENCH_REMOVE = new SoundEntry("wrench_remove");
    public static final SoundEntry WRENCH_ROTATE = new SoundEntry("wrench_rotate");

    public static class SoundEntry {
        private final SoundEvent event;

        SoundEntry(String name) {
            Identifier id = Identifier.fromNamespaceAndPath("create", name);
            event = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }

        public SoundEvent getMainEvent() {
            return event;
        }

        /** Plays for everyone near {@code pos} except {@code player}, who is expected to hear it on their own side. */
        public void play(Level level, Player player, Vec3 pos, float volume, float pitch) {
            // Every entry plays in the blocks category here, whereas Create's sound entries each
            // carry the category they were built with.
            level.playSound(player, pos.x, pos.y, pos.z, event, SoundSource.BLOCKS, volume, pitch);
        }

        public void playOnServer(Level level, Vec3i pos, float volume, float pitch) {
            play(level, null, Vec3.atCenterOf(pos), volume, pitch);
        }

        public void playFrom(Entity entity, float volume, float pitch) {
            if (!entity.isSilent())
                play(entity.level(), null, entity.position(), volume, pitch);
        }
    }
}
