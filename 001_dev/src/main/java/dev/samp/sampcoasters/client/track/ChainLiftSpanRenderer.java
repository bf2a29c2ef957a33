/*
 * Renders the chain ribbon and endcaps of each chain lift span near the camera, once per frame.
 * renderInto takes a snapshot of the client's chain lift anchors and skips any that are removed,
 * in another level or more than about 128 blocks away. For each remaining anchor it resolves the
 * span path. Spans whose path uses pod track are sampled and drawn live, and other spans are drawn
 * from a mesh cached per anchor at a LOD tier. Sample spacing and tier both come from camera
 * distance, and a scroll phase from the signed chain speed animates the texture. Endcaps are drawn
 * last, with the cached mesh, or null for live spans.
 */
package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.track.anchor.ChainLiftClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftDriveDirection;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws chain ribbons and endcaps for the spans of chain lift anchors.
 *
 * <p>Spans on pod track are drawn live each frame; other spans use a cached mesh.</p>
 */
@Environment(EnvType.CLIENT)
public final class ChainLiftSpanRenderer {

    /**
     * The same texture and cutout render type serve both live and cached ribbons.
     */
    private static final Identifier CHAIN_TEXTURE =
        Identifier.fromNamespaceAndPath("sampcoasters", "textures/block/chain_lift/chain.png");

    /** Squared render distance, ~128 blocks. */
    private static final double MAX_RENDER_DIST_SQ = 16384.0;

    private ChainLiftSpanRenderer() {
    }

    public static void renderInto(
        CoasterBuffer buffer,
        PoseStack ms,
        Vec3 camera,
        float partialTick,
        Level level
    ) {
        if (level == null) return;

        List<CoasterAnchorpointBlockEntity> anchors = ChainLiftClientIndex.snapshotAnchors();
        if (anchors.isEmpty()) return;

        // Copies the current pose and bakes the negated camera offset into it, so ribbon vertices
        // can be given in render-world coordinates; the stack's own entry is left as is and passed
        // separately for normals.
        Matrix4f mat = new Matrix4f(ms.last().pose())
            .translate((float) -camera.x, (float) -camera.y, (float) -camera.z);
        PoseStack.Pose poseEntry = ms.last();

        for (CoasterAnchorpointBlockEntity anchor : anchors) {
            if (anchor.isRemoved() || anchor.getLevel() != level) continue;
            BlockPos anchorPos = anchor.getBlockPos();
            // The anchor center is mapped through any pod at the host block, so the distance cull
            // and LOD use where the anchor is drawn this frame.
            Vec3 anchorWorld = CoasterAnchorClientSpace.toRenderWorld(
                level, anchorPos, CoasterAnchorpointBlockEntity.worldCenter(level, anchorPos), partialTick);
            if (camera.distanceToSqr(anchorWorld) > MAX_RENDER_DIST_SQ) continue;

            CoasterPathGraphSpans.SpanPath path = ChainLiftSpanPathCache.resolve(anchor, partialTick);
            if (path == null || path.segments().isEmpty()) continue;

            double sampleSpacing = sampleSpacingForDistance(camera, anchorWorld);
            int lodTier = lodTierForSpacing(sampleSpacing);
            // The speed is signed, so reversing the drive reverses the direction the texture
            // scrolls.
            float scrollPhase = scrollPhase(ChainLiftDriveDirection.signedChainBlocksPerSecond(
                anchor, path, partialTick, 256.0F, 16.0), level, partialTick);
            // Stays null on the live path; the endcap renderer receives whichever mesh, if any,
            // was used.
            ChainLiftRibbonMeshCache.CachedMesh mesh = null;
            if (ChainLiftRibbonMeshCache.pathUsesPodTrack(level, path)) {
                // Live spans need their own near-camera test because there is no cached mesh to
                // test against.
                if (!ChainLiftRibbonMeshCache.spanNearCameraLive(level, path, camera, partialTick, MAX_RENDER_DIST_SQ)) continue;
                VertexConsumer ribbonConsumer = buffer.getBuffer(RenderTypes.entityCutout(CHAIN_TEXTURE));
                ChainLiftRibbonMeshCache.drawLiveSpan(level, path, sampleSpacing, mat, poseEntry, ribbonConsumer, partialTick, scrollPhase);
            } else {
                mesh = ChainLiftRibbonMeshCache.getOrBuild(anchor, level, path, sampleSpacing, lodTier);
                // A null mesh or one out of range skips both the ribbon and the endcaps for this
                // anchor.
                if (mesh == null || !ChainLiftRibbonMeshCache.spanNearCamera(level, camera, mesh, partialTick, MAX_RENDER_DIST_SQ)) continue;
                VertexConsumer ribbonConsumer = buffer.getBuffer(RenderTypes.entityCutout(CHAIN_TEXTURE));
                ChainLiftRibbonMeshCache.draw(mesh, level, mat, poseEntry, ribbonConsumer, partialTick, scrollPhase);
            }
            ChainLiftSpanEndcapRenderer.renderSpan(level, path, mesh, partialTick, camera, MAX_RENDER_DIST_SQ, ms, buffer);
        }
    }

    /** Finer sample spacing for spans closer to the camera. */
    private static double sampleSpacingForDistance(Vec3 camera, Vec3 anchorWorld) {
        // Example: 40 blocks away gives distSq 1600, which lies between 1024 and 4096, so spacing
        // is 0.5; under 32 blocks gives 0.25, and 64 or more gives 1.0.
        double distSq = camera.distanceToSqr(anchorWorld);
        if (distSq >= 4096.0) return 1.0;
        return distSq >= 1024.0 ? 0.5 : 0.25;
    }

    /** Maps a sample spacing to the mesh LOD tier. */
    private static int lodTierForSpacing(double sampleSpacing) {
        // Spacing 1.0 maps to tier 2, 0.5 to tier 1 and 0.25 to tier 0, so the tier passed to the
        // mesh cache always matches the spacing the mesh was sampled at.
        if (sampleSpacing >= 1.0) return 2;
        return sampleSpacing >= 0.5 ? 1 : 0;
    }

    private static float scrollPhase(double blocksPerSecond, Level level, float partialTick) {
        // A speed within 1e-9 of zero gives a fixed phase of 0, so a stopped chain holds still.
        if (Math.abs(blocksPerSecond) <= 1.0E-9) return 0.0f;
        // Game time plus partialTick, divided by 20 ticks per second, gives seconds; the distance
        // travelled is then counted in units of 0.625 blocks. Example: at 2.5 blocks per second
        // and 10.1 s, scroll is 25.25 / 0.625 = 40.4, so the phase is 0.4.
        double time = (level.getGameTime() + (double) partialTick) / 20.0;
        double scroll = time * blocksPerSecond / 0.625;
        // Keeping only the fractional part bounds the phase to [0, 1); floor also wraps negative
        // scroll, so -0.3 becomes 0.7.
        return (float) (scroll - Math.floor(scroll));
    }
}
