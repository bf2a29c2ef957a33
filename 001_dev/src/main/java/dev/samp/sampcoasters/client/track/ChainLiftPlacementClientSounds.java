/*
 * Plays the positional cue for picking a chain-lift start anchor: an iron trapdoor opening in the
 * blocks sound category, at the given world position.
 */
package dev.samp.sampcoasters.client.track;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

@Environment(EnvType.CLIENT)
public final class ChainLiftPlacementClientSounds {

    /**
     * Fixed cue levels: a quieter-than-full volume, and a pitch slightly above 1.0 that raises the
     * tone a little.
     */
    private static final float SNAP_ENGAGE_VOLUME = 0.40F;
    private static final float SNAP_ENGAGE_PITCH = 1.12F;

    private ChainLiftPlacementClientSounds() {}

    public static void playStartAnchorSelect(Minecraft mc, Vec3 worldPos) {
        // Returns silently when no level is loaded, because the sound instance takes its random
        // source from the level.
        if (mc.level == null) return;
        mc.getSoundManager().play(new SimpleSoundInstance(
                SoundEvents.IRON_TRAPDOOR_OPEN,
                SoundSource.BLOCKS,
                SNAP_ENGAGE_VOLUME,
                SNAP_ENGAGE_PITCH,
                mc.level.getRandom(),
                worldPos.x,
                worldPos.y,
                worldPos.z
        ));
    }
}
