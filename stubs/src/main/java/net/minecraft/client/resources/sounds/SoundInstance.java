// Stand-in for Minecraft's SoundInstance: a sound to play, and the sound set it resolves to.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    WeighedSoundEvents resolve(SoundManager manager);

    default WeighedSoundEvents getOrResolve(SoundManager manager) {
        WeighedSoundEvents known = getSoundEvent();
        return known != null ? known : resolve(manager);
    }

    /** The sound set found by the last resolve, or null before it. */
    WeighedSoundEvents getSoundEvent();

    enum Attenuation {
        NONE, LINEAR
    }
}
