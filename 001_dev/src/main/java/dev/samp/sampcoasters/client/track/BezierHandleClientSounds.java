/*
 * Plays client-side UI sounds for bezier handle editing through one helper that does nothing when
 * no level is loaded or the sound is null: a bass note for a denied action, and a trapdoor-close
 * at a slightly random pitch for a successful commit.
 */
package dev.samp.sampcoasters.client.track;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;

@Environment(EnvType.CLIENT)
public final class BezierHandleClientSounds {
	public static final float COMMIT_SUCCESS_VOLUME = 0.38f;
	public static final float COMMIT_SUCCESS_PITCH_MIN = 0.62f;
	public static final float COMMIT_SUCCESS_PITCH_RANGE = 0.06f;

	private BezierHandleClientSounds() {
	}

	public static void playCreateUi(
		final SoundEvent sound,
		final float volume,
		final float pitch
								   ) {
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || sound == null) {
			return;
		}
		// forUI takes pitch before volume, hence the swapped argument order.
		mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
	}

	public static void playCreateDeny() {
		playCreateUi(SoundEvents.NOTE_BLOCK_BASS.value(), 1f, 0.5f);
	}

	public static float commitSuccessPitch(
		final RandomSource random
										  ) {
		// Gives a pitch in [0.62, 0.68); for example, nextFloat 0.5 gives 0.62 + 0.03 = 0.65.
		return COMMIT_SUCCESS_PITCH_MIN + random.nextFloat() * COMMIT_SUCCESS_PITCH_RANGE;
	}

	public static void playCommitSuccessSound(
		final Minecraft mc
											 ) {
		if (mc.level == null) {
			return;
		}
		playCreateUi(
			SoundEvents.IRON_TRAPDOOR_CLOSE,
			COMMIT_SUCCESS_VOLUME,
			commitSuccessPitch(mc.level.getRandom())
					);
	}
}
