/*
 * Draws the coupling bars between linked coaster carts as textured strips in world space.
 * renderInto pairs each cart centre with its partners from the per-dimension link snapshot and
 * draws each pair once, lit by the block and sky light at the pair's midpoint. renderBar draws one
 * bar between two points that are already relative to the camera. Both paths end in
 * renderCoupling, which shortens the span at each end, builds two crossed quads around it, and
 * writes their vertices into the cutout buffer.
 */
package dev.samp.sampcoasters.client.cart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkSync;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class CoasterCartCouplingRenderer {
	/**
	 * The chain texture is stretched over each quad, with u running across the bar and v running
	 * along it.
	 */
	private static final Identifier TEX = Identifier.fromNamespaceAndPath("sampcoasters", "textures/block/chain_lift/chain.png");

	private static final int COLOR_ARGB = 0xFFFF_FFFF;
	/**
	 * Each quad reaches this far on either side of the centre line, so a bar is 0.18 blocks wide.
	 */
	private static final float HALF_WIDTH = 0.09f;
	/**
	 * Each end of the bar is pulled in by this much toward the other cart, so centres 2 blocks
	 * apart give a bar 1.625 blocks long.
	 */
	private static final double END_INSET_BLOCKS = 0.1875d;
	private static final int FULLBRIGHT = 0xF000F0;

	private CoasterCartCouplingRenderer() {
	}

	public static void renderInto(CoasterBuffer buffer, PoseStack ms, Vec3 camera, Level level, Map<UUID, Vec3> cartCenters) {
		if (level == null || cartCenters.isEmpty()) {
			return;
		}
		Map<UUID, List<CoasterCartTrainLinkSync.LinkEntry>> links =
			CoasterCartTrainLinkClientState.snapshot(level.dimension());
		if (links.isEmpty()) {
			return;
		}
		VertexConsumer vc = buffer.getBuffer(RenderTypes.entityCutout(TEX));
		Matrix4f pose = ms.last().pose();
		for (var e : cartCenters.entrySet()) {
			List<CoasterCartTrainLinkSync.LinkEntry> cartLinks = links.get(e.getKey());
			if (cartLinks == null || cartLinks.isEmpty()) {
				continue;
			}
			for (CoasterCartTrainLinkSync.LinkEntry link : cartLinks) {
				// UUID ordering keeps each link drawn once when both carts list each other; only
				// the cart whose id sorts lower or equal draws it.
				if (e.getKey().compareTo(link.partnerId()) > 0) {
					continue;
				}
				// The partner must also be in cartCenters, or the bar is skipped.
				Vec3 b = cartCenters.get(link.partnerId());
				if (b != null) {
					renderCoupling(vc, pose, camera, e.getValue(), b, packedLightAt(level, e.getValue(), b));
				}
			}
		}
	}

	/**
	 * The camera is passed as zero, so a and b must already be relative to the camera.
	 */
	public static void renderBar(CoasterBuffer buffer, PoseStack ms, Vec3 a, Vec3 b, int light) {
		VertexConsumer vc = buffer.getBuffer(RenderTypes.entityCutout(TEX));
		renderCoupling(vc, ms.last().pose(), Vec3.ZERO, a, b, light);
	}

	private static int packedLightAt(Level level, Vec3 a, Vec3 b) {
		BlockPos mid = BlockPos.containing((a.x + b.x) * 0.5, (a.y + b.y) * 0.5, (a.z + b.z) * 0.5);
		int bl = level.getBrightness(LightLayer.BLOCK, mid);
		int sl = level.getBrightness(LightLayer.SKY, mid);
		// Sky light goes in bits 20 and up and block light in bits 4 and up; for example, sky 15
		// with block 0 gives 0xF00000.
		return (sl << 20) | (bl << 4);
	}

	private static void renderCoupling(
		VertexConsumer vc, Matrix4f pose, Vec3 camera, Vec3 centerA, Vec3 centerB, int light
	) {
		Vec3 span = centerB.subtract(centerA);
		double len = span.length();
		if (len < 1e-4) {
			return;
		}
		// The direction is normalised so the inset is measured in blocks, not as a fraction of the
		// span.
		Vec3 dir = span.scale(1.0 / len);
		Vec3 start = centerA.add(dir.scale(END_INSET_BLOCKS));
		Vec3 end = centerB.subtract(dir.scale(END_INSET_BLOCKS));

		// Positions are shifted relative to the camera before being cast to float in vert, which
		// keeps precision far from the world origin.
		double sx = start.x - camera.x;
		double sy = start.y - camera.y;
		double sz = start.z - camera.z;
		double ex = end.x - camera.x;
		double ey = end.y - camera.y;
		double ez = end.z - camera.z;
		double dx = ex - sx;
		double dy = ey - sy;
		double dz = ez - sz;
		double lenSq = dx * dx + dy * dy + dz * dz;
		if (lenSq < 1e-10) {
			return;
		}
		double inv = 1.0 / Math.sqrt(lenSq);
		double dirX = dx * inv;
		double dirY = dy * inv;
		double dirZ = dz * inv;

		double refX = 0.0;
		double refY = 1.0;
		double refZ = 0.0;
		// A nearly vertical bar would give an almost zero cross product with world up, so the X
		// axis is used as the reference instead.
		if (Math.abs(dirY) > 0.95) {
			refX = 1.0;
			refY = 0.0;
		}
		// This is dir × ref, a vector perpendicular to the bar, which is then scaled to
		// HALF_WIDTH.
		double p1x = dirY * refZ - dirZ * refY;
		double p1y = dirZ * refX - dirX * refZ;
		double p1z = dirX * refY - dirY * refX;
		double p1len = Math.sqrt(p1x * p1x + p1y * p1y + p1z * p1z);
		if (p1len < 1e-10) {
			return;
		}
		p1x = p1x / p1len * HALF_WIDTH;
		p1y = p1y / p1len * HALF_WIDTH;
		p1z = p1z / p1len * HALF_WIDTH;

		// This is dir × p1, perpendicular to both the bar and p1, so the second quad crosses the
		// first at a right angle. Together they keep the bar visible edge-on from any side. It is
		// rescaled in case rounding moved its length away from HALF_WIDTH.
		double p2x = dirY * p1z - dirZ * p1y;
		double p2y = dirZ * p1x - dirX * p1z;
		double p2z = dirX * p1y - dirY * p1x;
		double p2len = Math.sqrt(p2x * p2x + p2y * p2y + p2z * p2z);
		if (p2len > 1e-10) {
			double s2 = HALF_WIDTH / p2len;
			p2x *= s2;
			p2y *= s2;
			p2z *= s2;
		}

		emitQuad(vc, pose, sx, sy, sz, ex, ey, ez, p1x, p1y, p1z, light);
		emitQuad(vc, pose, sx, sy, sz, ex, ey, ez, p2x, p2y, p2z, light);
	}

	private static void emitQuad(
		VertexConsumer vc, Matrix4f pose,
		double sx, double sy, double sz,
		double ex, double ey, double ez,
		double px, double py, double pz,
		int light
	) {
		// The corners go start−p, end−p, end+p, start+p, which fixes the winding and maps v from 0
		// at the start to 1 at the end.
		vert(vc, pose, sx - px, sy - py, sz - pz, 0f, 0f, light);
		vert(vc, pose, ex - px, ey - py, ez - pz, 0f, 1f, light);
		vert(vc, pose, ex + px, ey + py, ez + pz, 1f, 1f, light);
		vert(vc, pose, sx + px, sy + py, sz + pz, 1f, 0f, light);
	}

	private static void vert(VertexConsumer vc, Matrix4f pose, double x, double y, double z, float u, float v, int light) {
		// Every vertex gets white colour, no overlay and a fixed upward normal, so lighting comes
		// only from the packed light value.
		vc.addVertex(pose, (float) x, (float) y, (float) z)
			.setColor(COLOR_ARGB)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(0, 1, 0);
	}
}
