/*
 * When a rivet's placement animation finishes, plays the host block's break sound at the seat
 * point and then, unless the host is air or spawns no terrain particles, sends a ring of
 * host-block particles drifting outward from the seat. faceFrame turns the face's outward
 * direction into two in-plane axes, so the ring lies flat on the face and every particle moves
 * along the face normal.
 */
package dev.samp.sampcoasters.client.rivet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Host-block burst on the placement animation completing. */
@Environment(EnvType.CLIENT)
public final class RivetPlacementParticlesClient {

  /**
   * With 14 particles, consecutive ring positions are 2π/14, about 25.7 degrees, apart.
   */
  private static final int PARTICLE_COUNT = 14;
  private static final double RING_RADIUS = 0.4375;
  private static final double RING_OUTWARD_JITTER = 0.04;
  private static final double OUTWARD_SPEED = 0.06;
  private static final float SEAT_SOUND_VOLUME_SCALE = 0.7f;
  private static final float SEAT_SOUND_PITCH = 1.2f;

  private RivetPlacementParticlesClient() {
  }

  static void onAnimationComplete(ClientLevel level, RivetPlacementAnimationClient.SeatFxSnapshot seatFx) {
    BlockState hostState = seatFx.hostBlockState();
    FaceFrame frame = faceFrame(seatFx.seatWorld(), seatFx.faceOutwardWorld());

    // Played before the air and particle checks, so the sound is heard even when no particles are
    // spawned.
    playHostBreakSound(level, hostState, frame.anchor());

    if (hostState.isAir() || !hostState.shouldSpawnTerrainParticles()) {
      return;
    }

    BlockParticleOption options = new BlockParticleOption(ParticleTypes.BLOCK, hostState);
    RandomSource rand = level.getRandom();
    for (int i = 0; i < PARTICLE_COUNT; i++) {
      double theta = 2.0 * Math.PI * i / PARTICLE_COUNT;
      Vec3 radial = frame.axisU().scale(Math.cos(theta)).add(frame.axisV().scale(Math.sin(theta)));
      // Each particle gets its own radius between 0.4375 and 0.4775, which roughens the ring's
      // outer edge.
      double radius = RING_RADIUS + rand.nextDouble() * RING_OUTWARD_JITTER;
      Vec3 pos = frame.anchor().add(radial.scale(radius));

      // Speed falls between 0.06 and 0.10 and scales the unit outward vector, so every particle
      // moves straight off the face.
      double speed = OUTWARD_SPEED + rand.nextDouble() * 0.04;
      Vec3 outward = frame.outward();
      level.addAlwaysVisibleParticle(
          options,
          pos.x,
          pos.y,
          pos.z,
          outward.x * speed,
          outward.y * speed,
          outward.z * speed);
    }
  }

  private static void playHostBreakSound(ClientLevel level, BlockState hostState, Vec3 at) {
    SoundType sound =
        hostState.isAir()
            ? Blocks.STONE.defaultBlockState().getSoundType()
            : hostState.getSoundType();
    Minecraft mc = Minecraft.getInstance();
    // Volume is averaged with 1 and then scaled, so a sound-type volume of 1.0 gives (1+1)/2*0.7 =
    // 0.7, and pitch 1.0 becomes 1.2.
    mc.getSoundManager()
        .play(
            new SimpleSoundInstance(
                sound.getBreakSound(),
                SoundSource.BLOCKS,
                (sound.getVolume() + 1f) / 2f * SEAT_SOUND_VOLUME_SCALE,
                sound.getPitch() * SEAT_SOUND_PITCH,
                level.getRandom(),
                at.x,
                at.y,
                at.z));
  }

  /**
   * Orthonormal frame around the face's outward axis, anchored at the seat point. The reference
   * axis is chosen non-colinear with {@code outward} to avoid degenerate cross products.
   */
  private static FaceFrame faceFrame(Vec3 anchor, Vec3 faceOutwardWorld) {
    Vec3 outward = faceOutwardWorld.normalize();
    // For outward (0,1,0) the reference is X, giving axisU = X×Y = (0,0,1) and axisV = Y×Z =
    // (1,0,0).
    Vec3 ref = Math.abs(outward.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
    Vec3 axisU = ref.cross(outward).normalize();
    Vec3 axisV = outward.cross(axisU).normalize();
    return new FaceFrame(anchor, outward, axisU, axisV);
  }

  private record FaceFrame(Vec3 anchor, Vec3 outward, Vec3 axisU, Vec3 axisV) {
  }
}
