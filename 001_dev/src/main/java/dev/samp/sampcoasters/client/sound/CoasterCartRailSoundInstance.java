package dev.samp.sampcoasters.client.sound;

import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampphysics.api.Pod;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Tickable, looping {@code BLOCKS}-category sound layer that follows a
 * coaster-cart {@link Pod} and scales its volume and pitch with the
 * cart's speed. */
@Environment(EnvType.CLIENT)
public final class CoasterCartRailSoundInstance extends AbstractTickableSoundInstance {

    /** Below this cart speed (b/s) nothing plays. */
    private static final float MIN_ROLL_SPEED_BS = 0.1F;

    /**
     * All four layers play at once per cart. Their volumes crossfade with speed.
     */
    public enum Layer {
        SLOW, MID, FAST, LIFT;

        SoundEvent event() {
            return switch (this) {
                case SLOW -> SampCoastersSoundEvents.ROLL_SLOW.get();
                case MID  -> SampCoastersSoundEvents.ROLL_MID.get();
                case FAST -> SampCoastersSoundEvents.ROLL_FAST.get();
                case LIFT -> SampCoastersSoundEvents.LIFT_CHAIN.get();
            };
        }

        /** Target volume for the given speed. Rolling layers are damped
         * while on a lift; LIFT plays at fixed volume on a lift, silent
         * otherwise. */
        float volume(float speed, boolean onLift) {
            if (this == LIFT) return onLift ? 0.75F : 0F;
            float roll = onLift ? 0.35F : 1F;
            float v = switch (this) {
                // Worked example at speed 9: SLOW gives 1 × (1 − 0.5) × 0.7 = 0.35 and MID gives
                // 0.75 × 1 × 0.8 = 0.6. On a lift, both are multiplied by 0.35.
                case SLOW -> ramp(speed, 0.10F, 1.5F) * (1F - ramp(speed, 7F, 11F)) * 0.7F;
                // MID's fade-out (15 to 20) overlaps FAST's fade-in (14 to 19), just as SLOW's
                // fade-out (7 to 11) overlaps MID's fade-in (6 to 10).
                case MID  -> ramp(speed, 6F, 10F) * (1F - ramp(speed, 15F, 20F)) * 0.8F;
                case FAST -> ramp(speed, 14F, 19F) * 0.9F;
                case LIFT -> 0F; // handled above
            };
            return roll * v;
        }

        /** Target pitch for the given speed. */
        float pitch(float speed) {
            return switch (this) {
                case SLOW -> 0.85F + 0.25F * ramp(speed, 1F, 9F);
                case MID  -> 0.90F + 0.20F * ramp(speed, 7F, 17F);
                case FAST -> 0.95F + 0.20F * ramp(speed, 15F, 30F);
                case LIFT -> 0.9F  + 0.2F  * ramp(speed, 1F, 8F);
            };
        }

        private static float ramp(float v, float from, float to) {
            // Linear 0-to-1 ramp between from and to, clamped outside that range. Requires to >
            // from. For example, ramp(8, 6, 10) = 0.5.
            return Mth.clamp((v - from) / (to - from), 0F, 1F);
        }
    }

    private final Pod sub;
    private final Layer layer;
    private final BooleanSupplier onLift;
    private float pitchSmoothed = 1F;
    private float volumeSmoothed = 0F;

    public CoasterCartRailSoundInstance(Pod sub, Layer layer, BooleanSupplier onLift) {
        super(layer.event(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.sub = sub;
        this.layer = layer;
        this.onLift = onLift;
        // The sound loops with no start delay and begins silent. tick() fades it in from volume 0.
        this.looping = true;
        this.delay = 0;
        this.volume = 0.0F;
        this.pitch = 1.0F;

        // Starting position is the cart's zone center in world space, so the first frame is not at
        // the origin.
        Vec3 w = sub.pose().toWorld(Vec3.atCenterOf(sub.zone().center()));
        this.x = w.x; this.y = w.y; this.z = w.z;
    }

    /**
     * Always playable. Audibility is governed only by volume, which starts at 0.
     */
    @Override public boolean canPlaySound() { return true; }
    @Override public boolean canStartSilent() { return true; }

    @Override
    public void tick() {
        // Ends the sound when its pod is removed or no client level exists.
        if (sub.isRemoved() || !(Minecraft.getInstance().level instanceof ClientLevel level)) {
            stop();
            return;
        }

        Vec3 center = Vec3.atCenterOf(sub.zone().center());
        Vec3 world = sub.pose().toWorld(center);
        this.x = world.x;
        this.y = world.y;
        this.z = world.z;

        // Cart speed at the zone center.
        float speed = (float) sub.velocityAt(world).length();
        // A frozen or stepping tick rate counts as stopped, so the layers fade out.
        boolean moving = speed >= MIN_ROLL_SPEED_BS && level.tickRateManager().runsNormally();
        float target = moving
            ? layer.volume(speed, onLift.getAsBoolean())
            : 0F;
        // Asymmetric smoothing: fades in slower than it fades out.
        volumeSmoothed = Mth.lerp(target > volumeSmoothed ? 0.15F : 0.25F,
            volumeSmoothed, target);

        // Pitch keeps its last value while the cart is stopped.
        if (moving) pitchSmoothed = Mth.lerp(0.08F, pitchSmoothed, layer.pitch(speed));

        this.pitch = pitchSmoothed;
        this.volume = volumeSmoothed;
    }
}
