// Stand-in for Minecraft's AbstractSoundInstance: a sound event with volume, pitch, place and looping.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Only the sound set is kept here; Minecraft's resolve also picks one sound from it using the
 * random source.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent event;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    private WeighedSoundEvents sounds;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this.event = event;
        this.source = source;
        this.random = random;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        sounds = manager.getSoundEvent(event.location());
        return sounds;
    }

    @Override
    public WeighedSoundEvents getSoundEvent() {
        return sounds;
    }
}
