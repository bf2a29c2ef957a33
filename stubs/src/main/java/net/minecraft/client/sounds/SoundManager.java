// Stand-in for Minecraft's SoundManager: keeps the playing sounds and ticks the tickable ones. There is no audio
// device and no sound definitions are loaded, so nothing is heard and no sound set resolves.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        sound.resolve(this);
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return null;
    }

    /** Ticks the tickable sounds and drops the finished ones (a one-shot ends after its first tick). */
    public void tick() {
        playing.removeIf(s -> {
            if (!(s instanceof AbstractTickableSoundInstance t)) return true;
            t.tick();
            return t.isStopped();
        });
    }
}
