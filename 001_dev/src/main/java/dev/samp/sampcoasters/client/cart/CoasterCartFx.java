/*
 * Adds client-side effects for coaster cart pods within 80 blocks of the player: sparks and a
 * grind sound on sustained curves, and splashes on entering or moving through water. Each tick,
 * clientTick places each cart's world position and velocity and passes them to tickCurveSparks and
 * tickWater. Both of those read and update that cart's State. States are keyed by pod id in one
 * static map, using mark-and-sweep. Every entry is marked unseen, each live cart pod marks its
 * own, and unmarked entries are dropped at the end. The whole map is cleared whenever there is no
 * level, player or pod container.
 */
package dev.samp.sampcoasters.client.cart;

import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Curve sparks, grind sounds and water splashes for coaster carts near the player. */
@Environment(EnvType.CLIENT)
public final class CoasterCartFx {

	/**
	 * Squared so it can be compared with distanceToSqr without a square root; an 80-block radius.
	 */
	private static final double FX_RANGE_SQ = 80.0 * 80.0;
	/**
	 * Lateral offset from the cart centre to each rail, where sparks are spawned on both sides.
	 */
	private static final double RAIL_HALF = 0.72;

	/**
	 * Per-cart effect state keyed by pod UUID; read and written only from clientTick and the
	 * helpers it calls.
	 */
	private static final Map<UUID, State> STATE = new HashMap<>();

	private static final DustColorTransitionOptions SPARK_GOLD_RED = new DustColorTransitionOptions(0xFFD24A, 0xC01808, 1.1F);

	private CoasterCartFx() {
	}

	private static final class State {
		/**
		 * Smoothed unit heading; null until the cart's first moving tick.
		 */
		Vec3 headingAvg;
		/**
		 * Rises by one on each turning tick and falls by two otherwise; sparks need at least 2 and
		 * the grind sound at least 4.
		 */
		int turnStreak;
		/**
		 * Ticks left before the grind sound may replay; set to 7 after each play.
		 */
		int grindCd;
		/**
		 * Last tick's water state, so a splash burst fires only on the transition into water.
		 */
		boolean inWater;
		/**
		 * Sweep flag, reset for all states at the start of each clientTick.
		 */
		boolean seen;
	}

	public static void clientTick(Minecraft mc) {
		if (mc.level == null || mc.player == null) {
			STATE.clear();
			return;
		}
		LevelPods c = Pods.in(mc.level);
		if (c == null) {
			STATE.clear();
			return;
		}
		for (State s : STATE.values()) s.seen = false;

		Vec3 playerPos = mc.player.position();

		for (Pod sub : c.all()) {
			if (sub.isRemoved() || !CoasterCartResolve.isCartPod(sub)) continue;
			UUID id = sub.id();
			State st = STATE.computeIfAbsent(id, k -> new State());
			st.seen = true;

			BlockPos center = sub.zone().center();
			PoseCopy pose = new PoseCopy();
			// Uses a fixed factor of 1.0 rather than the frame partial tick used by the outline
			// classes.
			sub.poseBetween(1.0, pose);
			// World position is the zone centre block's centre transformed by the pose.
			Vec3 pos = pose.toWorld(Vec3.atCenterOf(center));

			// State is already marked seen here, so an out-of-range cart keeps its state but it
			// stays frozen until the cart returns.
			if (pos.distanceToSqr(playerPos) > FX_RANGE_SQ) continue;

			Vec3 vel = Vec3.ZERO;
			// Any failure leaves velocity at zero. tickCurveSparks then treats the cart as
			// stopped, and the speed gates in tickWater suppress splashes.
			try {
				vel = sub.velocityAt(pos);
			} catch (Throwable ignored) {
			}
			double speed = vel.length();

			tickCurveSparks(mc, st, pos, vel, speed);
			tickWater(mc, st, pos, speed);
		}

		// Drops state for carts that were removed or are no longer cart pods this tick.
		STATE.entrySet().removeIf(e -> !e.getValue().seen);
	}

	private static void tickCurveSparks(Minecraft mc, State st, Vec3 pos, Vec3 vel, double speed) {
		// The cooldown counts down even on ticks that return early below.
		if (st.grindCd > 0) st.grindCd--;
		// Treated as stopped: the streak resets, but the smoothed heading is kept for when motion
		// resumes.
		if (speed < 0.0001) {
			st.turnStreak = 0;
			return;
		}
		Vec3 dir = vel.scale(1.0 / speed);
		// The first moving tick only seeds the average, because there is nothing yet to compare
		// against.
		if (st.headingAvg == null) {
			st.headingAvg = dir;
			return;
		}

		// Curvature: angular difference between current heading and the smoothed recent heading.
		double turn = 1.0 - Mth.clamp(dir.dot(st.headingAvg), -1.0, 1.0);
		// 70/30 moving average, renormalized so later dot products stay a cosine.
		st.headingAvg = st.headingAvg.scale(0.7).add(dir.scale(0.3)).normalize();

		// Since turn is 1 − cos θ, the 0.006 threshold is about 6.3° between the current and
		// smoothed heading.
		boolean turning = speed > 0.30 && turn > 0.006;
		// Example: with a streak of 3, one straight tick drops it to 1, and sparks stop until two
		// turning ticks raise it to 3 again.
		st.turnStreak = turning ? st.turnStreak + 1 : Math.max(0, st.turnStreak - 2);
		if (st.turnStreak < 2) return;

		// Example: turn 0.02 and speed 0.5 give min(1, 0.44) × min(1, 0.55) ≈ 0.242.
		double intensity = Math.min(1.0, turn * 22.0) * Math.min(1.0, speed * 1.1);
		RandomSource r = mc.level.getRandom();

		// Lateral rail edges relative to travel direction.
		Vec3 lateral = dir.cross(new Vec3(0, 1, 0));
		// Straight up or down travel makes the cross product with up vanish, so the x axis is used
		// instead.
		Vec3 lat = lateral.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : lateral.normalize();

		// Ranges from 2 to 8 per rail. For example, intensity 0.242 gives 2 + (int) 1.45 = 3.
		int perRail = 2 + (int) (intensity * 6.0);
		for (int side = -1; side <= 1; side += 2) {
			// side is −1 then +1, one rail on each side, 0.35 below the centre.
			Vec3 rail = pos.add(lat.scale(RAIL_HALF * side)).add(0, -0.35, 0);
			for (int i = 0; i < perRail; i++) {
				double px = rail.x + (r.nextDouble() - 0.5) * 0.15;
				double py = rail.y + (r.nextDouble() - 0.5) * 0.10;
				double pz = rail.z + (r.nextDouble() - 0.5) * 0.15;
				// Throws sparks backward against travel and outward from their rail, with random
				// jitter.
				double vx = -dir.x * 0.30 + lat.x * side * 0.14 + (r.nextDouble() - 0.5) * 0.12;
				double vy = 0.05 + r.nextDouble() * 0.13;
				double vz = -dir.z * 0.30 + lat.z * side * 0.14 + (r.nextDouble() - 0.5) * 0.12;
				// Wheel sparks: alternate colored dust and crit particles.
				if ((i & 1) == 0) {
					mc.level.addParticle(SPARK_GOLD_RED, px, py, pz, vx, vy, vz);
				} else {
					mc.level.addParticle(ParticleTypes.CRIT, px, py, pz, vx * 1.3, vy, vz * 1.3);
				}
			}
			// Above 0.6 intensity, each rail has a one-in-four chance per tick of an extra lava
			// particle.
			if (intensity > 0.6 && r.nextInt(4) == 0) {
				mc.level.addParticle(ParticleTypes.LAVA, rail.x, rail.y, rail.z,
						-dir.x * 0.10, 0.05, -dir.z * 0.10);
			}
		}

		// Stricter than the spark gate: faster, about 11.5° of turn, and at least four consecutive
		// turning ticks.
		boolean hardGrind = speed > 0.65 && turn > 0.020 && st.turnStreak >= 4;
		if (hardGrind && st.grindCd == 0) {
			float vol = (float) (0.18 + 0.50 * intensity);
			float pitch = 1.35f + r.nextFloat() * 0.35f;
			mc.level.playLocalSound(pos.x, pos.y, pos.z,
					SoundEvents.GRINDSTONE_USE, SoundSource.NEUTRAL,
					vol, pitch, false);
			st.grindCd = 7;
		}
	}

	/**
	 * Checks the fluid in the block containing the cart position and splashes on entry or at speed
	 * while submerged.
	 */
	private static void tickWater(Minecraft mc, State st, Vec3 pos, double speed) {
		boolean nowInWater = mc.level.getFluidState(BlockPos.containing(pos)).is(FluidTags.WATER);
		RandomSource r = mc.level.getRandom();
		// Entry edge: in water now but not last tick, and moving faster than 0.2.
		if (nowInWater && !st.inWater && speed > 0.2) {
			float vol = (float) Math.min(1.0, 0.4 + speed * 0.8);
			mc.level.playLocalSound(pos.x, pos.y, pos.z,
					SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, vol, 0.9f + r.nextFloat() * 0.2f, false);
			// Example: speed 0.5 gives 12 + 10 = 22 splash particles.
			int n = 12 + (int) (speed * 20);
			for (int i = 0; i < n; i++) {
				double vx = (r.nextDouble() - 0.5) * 0.5;
				double vy = 0.15 + r.nextDouble() * 0.35;
				double vz = (r.nextDouble() - 0.5) * 0.5;
				mc.level.addParticle(ParticleTypes.SPLASH,
						pos.x + (r.nextDouble() - 0.5) * 0.6, pos.y, pos.z + (r.nextDouble() - 0.5) * 0.6, vx, vy, vz);
			}
		} else if (nowInWater && speed > 0.25 && r.nextInt(2) == 0) {
			// While staying in water above 0.25 speed, three small splashes spawn on roughly half
			// the ticks.
			for (int i = 0; i < 3; i++) {
				mc.level.addParticle(ParticleTypes.SPLASH,
						pos.x + (r.nextDouble() - 0.5) * 0.4, pos.y + 0.1, pos.z + (r.nextDouble() - 0.5) * 0.4,
						(r.nextDouble() - 0.5) * 0.3, 0.10 + r.nextDouble() * 0.20, (r.nextDouble() - 0.5) * 0.3);
			}
		}
		// Recorded after the checks so the next tick can detect the entry edge.
		st.inWater = nowInWater;
	}

	/** Look up a pod by id. */
	public static Pod findCart(Level level, UUID id) {
		// Returns null without a pod container. Otherwise it does a linear scan that skips removed
		// pods.
		LevelPods c = Pods.in(level);
		if (c == null) return null;
		for (Pod sub : c.all()) {
			if (!sub.isRemoved() && id.equals(sub.id())) return sub;
		}
		return null;
	}
}
