package dev.samp.sampcoasters.client.sound;

import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Continuous rider-state loop. Its gain follows a target function,
 * slewed in {@link #SLEW} steps per tick so changes are audible
 * gradually, never as a snap.
 *
 * <p>Fade-out: {@link #fadeOut()} slews volume to zero and then
 * stops the instance instead of cutting it.
 */
@Environment(EnvType.CLIENT)
public final class CoasterRideLoop extends AbstractTickableSoundInstance {

	private static final float SLEW = 0.06f;

	private final DoubleSupplier targetVolume;
	private final DoubleSupplier targetPitch;
	private boolean finished;

	public CoasterRideLoop(final SoundEvent event, final DoubleSupplier volume, final DoubleSupplier pitch) {
		super(event, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
		this.targetVolume = volume;
		this.targetPitch = pitch;
		this.looping = true;
		this.delay = 0;
		// Starts just above zero, so the instance is not treated as silent when it starts.
		this.volume = 0.001f;
		this.pitch = 1f;
		// Relative with no attenuation and placed at the origin, so it plays at the listener's
		// position no matter where the rider is.
		this.relative = true;
		this.attenuation = Attenuation.NONE;
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}

	/** Slew to silence, then stop. */
	public void fadeOut() {
		this.finished = true;
	}

	public boolean fading() {
		return this.finished;
	}

	@Override
	public void tick() {
		// The target is clamped to [0, 1]. After fadeOut() the target is forced to 0.
		float wanted = this.finished ? 0f : (float) Math.max(0.0, Math.min(1.0, this.targetVolume.getAsDouble()));
		if (Math.abs(wanted - this.volume) <= SLEW) {
			this.volume = wanted;
		} else {
			// The step is fixed at 0.06 per tick, so a fade from 1.0 to 0 takes about 17 ticks.
			this.volume += Math.signum(wanted - this.volume) * SLEW;
		}
		// Pitch is clamped to [0.5, 2.0] and changes at once, without slewing.
		this.pitch = (float) Math.max(0.5, Math.min(2.0, this.targetPitch.getAsDouble()));
		// Stops only after the fade has reached zero, so the sound is never cut mid-level.
		if (this.finished && this.volume <= 0f) {
			this.stop();
		}
	}
}
