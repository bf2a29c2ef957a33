/*
 * Spawns block-break particles in the nearest vanilla concrete colour along a Bezier curve after a
 * tint is removed. The colour is first muted by CoasterCurveTintColors and then matched to the
 * closest DyeColor by squared RGB distance. On a ServerLevel, one particle per curve segment and
 * side is sent to clients. In a Ponder scene, particles are added locally with small random
 * velocities.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.catnip.data.Iterate;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.compat.McCompat;

import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Block debris of the nearest concrete colour along both sides of a coaster curve when a tint is removed.
 */
public final class CoasterCurveUndyeParticles {

	private CoasterCurveUndyeParticles() {
	}

	public static void spawnAlongCurve(ServerLevel level, BezierConnection bc, int diffuseRgbPacked) {
		spawnAlongCurveInternal(level, bc, diffuseRgbPacked);
	}

	public static void spawnAlongCurve(PonderLevel level, BezierConnection bc, int diffuseRgbPacked) {
		spawnAlongCurveInternal(level, bc, diffuseRgbPacked);
	}

	private static void spawnAlongCurveInternal(Level level, BezierConnection bc, int diffuseRgbPacked) {
		// The high byte is masked off. A muted colour of 0 is treated as nothing to show, so no
		// particles spawn.
		int rgb = CoasterCurveTintColors.diffuseRgbWithVisualMuting(diffuseRgbPacked) & 0xFFFFFF;
		if (rgb == 0)
			return;

		BlockState concrete = concreteStateNearestToDiffuse(rgb);
		// Segment positions are offset by the first anchor's lower corner to get world
		// coordinates.
		Vec3 base = Vec3.atLowerCornerOf((Vec3i) bc.bePositions.getFirst());
		RandomSource random = level.getRandom();
		for (BezierConnection.Segment segment : bc) {
			for (int sign : Iterate.positiveAndNegative) {
				// Each segment yields two points, 0.875 blocks either side of the curve along its
				// normal.
				Vec3 pos = segment.position.add(segment.normal.scale(0.875f * sign)).add(base);
				if (level instanceof ServerLevel sl) {
					// Count 1 with zero spread and speed puts exactly one particle at each point.
					sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, concrete), pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
				} else if (level instanceof PonderLevel ponder) {
					spawnPonderBlockDebris(ponder, concrete, pos, random);
				}
			}
		}
	}

	private static void spawnPonderBlockDebris(PonderLevel level, BlockState state, Vec3 pos, RandomSource random) {
		// Horizontal speed falls in about ±0.06 and upward speed in 0.02 to 0.10, so debris drifts
		// out and rises a little.
		double vx = (random.nextDouble() - 0.5) * 0.12;
		double vy = random.nextDouble() * 0.08 + 0.02;
		double vz = (random.nextDouble() - 0.5) * 0.12;
		level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), pos.x, pos.y, pos.z, vx, vy, vz);
	}

	private static BlockState concreteStateNearestToDiffuse(int rgb) {
		DyeColor nearest = nearestDyeColorByRgb(rgb);
		return concreteBlockFor(nearest).defaultBlockState();
	}

	private static DyeColor nearestDyeColorByRgb(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		DyeColor best = DyeColor.WHITE;
		// Starting at Integer.MAX_VALUE means the first colour always wins its comparison. With
		// the strict less-than, ties keep the earlier enum value.
		int bestScore = Integer.MAX_VALUE;
		for (DyeColor d : DyeColor.values()) {
			int diffuse = d.getTextureDiffuseColor() & 0xFFFFFF;
			int dr = ((diffuse >> 16) & 0xFF) - r;
			int dg = ((diffuse >> 8) & 0xFF) - g;
			int db = (diffuse & 0xFF) - b;
			// Example: rgb 0xFF0000 against a colour of 0xB02E26 scores 79²+46²+38² = 9769.
			int score = dr * dr + dg * dg + db * db;
			if (score < bestScore) {
				bestScore = score;
				best = d;
			}
		}
		return best;
	}

	private static Block concreteBlockFor(DyeColor color) {
		return McCompat.concrete(color);
	}
}
