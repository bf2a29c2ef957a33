package dev.samp.sampcoasters.client.cart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.balloon.BalloonBlockEntity;
import dev.samp.sampcoasters.client.balloon.BalloonTetherRenderer;
import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.client.render.CoasterCartModels;
import dev.samp.sampcoasters.client.render.CoasterTrackCpuRender;
import dev.samp.sampcoasters.client.rivet.RivetPodRenderLight;
import dev.samp.sampcoasters.client.rivet.RivetTransparency;
import dev.samp.sampcoasters.client.track.ChainLiftShaftRenderer;
import dev.samp.sampcoasters.client.track.ChainLiftSpanRenderer;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

/**
 * Renders every pod near the camera at its interpolated pose, camera-relative: the pod's main block,
 * the cart body and spinning wheel for cart pods, and any further blocks embedded in the pod's zone.
 * Afterwards it runs the balloon tether, chain-lift, CPU track, speed streak and cart coupling passes,
 * each in its own guard.
 */
public class CoasterCartOutline {

    /** Draw radius squared (96 blocks). */
    private static final double DRAW_RAD_SQ = 96.0 * 96.0;

    /** Vanilla fullbright lightmap packed coord (block 15, sky 15). */
    private static final int FULLBRIGHT = 0x00F000F0;

    private static final Identifier BLOCK_ATLAS = TextureAtlas.LOCATION_BLOCKS;

    private static final RandomSource RANDOM = RandomSource.create();
    private static final Direction[] DIRECTIONS = Direction.values();

    // Per-frame scratch, reused to avoid allocation.
    private final List<BlockStateModelPart> parts = new ArrayList<>();
    /**
     * Shared colour and light state for every emit. Each method that changes the colour sets it
     * back to -1 afterwards, so the plain renderModel path draws untinted.
     */
    private final QuadInstance quadInstance = new QuadInstance();
    /** Wheel spin (rad) per cart pod — accumulates with speed, cleared as pods disappear. */
    private final Map<UUID, Float> wheelSpin = new HashMap<>();
    private static final float TWO_PI = (float) (Math.PI * 2);

    /** Default extra-block scan radius around the centre block, used when the pod's used-block
     *  bounds are unavailable. */
    private static final int CART_BLOCK_SCAN = 3;
    /** Hard safety cap on the extra-block scan radius, regardless of the reported bounds. */
    private static final int MAX_BLOCK_SCAN = 48;
    /** Frames an extra-block scan is reused before re-scanning. */
    private static final int EXTRA_RESCAN_FRAMES = 10;
    private final Map<UUID, List<int[]>> extraCellCache = new HashMap<>();
    private final Map<UUID, Integer> extraCellStamp = new HashMap<>();
    private int renderFrame;

    /** Reused world reader for the extra blocks (wraps the client level). */
    @Nullable
    private PodBlockView blockView;
    /** Reused Fabric emitter for world-aware (tinted) placed-block rendering. */
    @Nullable
    private QuadEmitter emitter;
    private VertexConsumer emitTarget;
    private PoseStack.Pose emitPose;
    private BlockState emitState;
    private PodBlockView emitView;
    private BlockPos emitPos;
    private int emitLight;

    public CoasterCartOutline() {
        // Default state is opaque white with full light; draw() overrides the light for each pod.
        quadInstance.setColor(-1);
        quadInstance.setLightCoords(FULLBRIGHT);
    }

    /** Draws all pods and the additional coaster passes into the given buffer. */
    public void draw(Minecraft mc, PoseStack ms, CoasterBuffer buffer, Vec3 camera, float partialTick) {
        Level level = mc.level;
        // Also covers a null level.
        if (!(level instanceof ClientLevel)) return;
        LevelPods container = Pods.in(level);
        if (container == null) return;

        renderFrame++;
        // Anchors of cart pods by id, passed to the coupling renderer after the pod loop.
        Map<UUID, Vec3> cartCenters = new HashMap<>();
        Set<UUID> renderedIds = new HashSet<>();

        for (Pod sub : container.all()) {
            if (sub.isRemoved()) continue;
            try {
                // Wrapped so a failure for one pod never aborts the rest of the pass.
                BlockState centreState = mainBlock(sub);
                boolean hasMain = centreState != null && !centreState.isAir();
                BlockState state = hasMain ? centreState : Blocks.AIR.defaultBlockState();

                // Client pods supply their smoothed drawn pose; others interpolate between poses.
                var visualPose = new PoseCopy();
                // Client pods render their own drawn pose; other pods interpolate their pose for
                // partialTick.
                if (sub instanceof ClientPod drawn) {
                    visualPose.set(drawn.drawnPose(partialTick));
                } else {
                    sub.poseBetween(partialTick, visualPose);
                }
                BlockPos centerBlock = sub.zone().center();
                // world anchor of the zone's centre block
                Vec3 anchor = visualPose.toWorld(Vec3.atCenterOf(centerBlock));
                // Out-of-range pods skip renderedIds. Their wheel spin and cell cache are
                // therefore dropped below, and their spin restarts from zero when they come back
                // into range.
                if (anchor.distanceToSqr(camera) > DRAW_RAD_SQ) continue;
                Quaterniond od = visualPose.rotation();
                // The pod's double-precision rotation is narrowed to float for the PoseStack.
                Quaternionf q = new Quaternionf((float) od.x, (float) od.y, (float) od.z, (float) od.w);

                // Camera-relative translation first, then the pod rotation, then centre the block on the origin.
                PoseStack ps = new PoseStack();
                ps.translate(anchor.x - camera.x, anchor.y - camera.y, anchor.z - camera.z);
                McClientCompat.rotate(ps, q);
                // Block models span 0..1, so this puts the model's centre on the pod anchor and
                // rotation pivots about it.
                ps.translate(-0.5F, -0.5F, -0.5F);
                PoseStack.Pose pose = ps.last();

                // Rivet pods read their light at the probe position; everything else stays fullbright.
                int subLight = FULLBRIGHT;
                if (sub instanceof ClientPod csub && state.is(SampCoastersBlocks.RIVET.get())) {
                    RivetPodRenderLight.begin(csub, state);
                    BlockPos probe = RivetPodRenderLight.probePos();
                    if (probe != null) {
                        int bl = level.getBrightness(LightLayer.BLOCK, probe);
                        int sl = level.getBrightness(LightLayer.SKY, probe);
                        subLight = (sl << 20) | (bl << 4);
                    }
                    RivetPodRenderLight.end();
                }
                // The light must be set before the main and cart models are drawn; it is replaced
                // by extraLight before the embedded blocks.
                quadInstance.setLightCoords(subLight);

                // Centre block: rivets can be hidden, balloons are coloured by their block entity,
                // everything else renders its plain model.
                if (hasMain) {
                    BlockStateModel mainModel = mc.getModelManager().getBlockStateModelSet().get(state);
                    // Rivets may be hidden entirely; the balloon block instead takes its colour
                    // from its block entity.
                    if (state.is(SampCoastersBlocks.RIVET.get())) {
                        if (!RivetTransparency.hidden(mc)) renderModel(buffer, pose, mainModel);
                    } else if (state.is(SampCoastersBlocks.RED_BALLOON.get())) {
                        renderModelColored(buffer, pose, mainModel, balloonColor(sub));
                    } else {
                        renderModel(buffer, pose, mainModel);
                    }
                }

                // Cart body + wheel: separate models so the wheel spins on its axle.
                boolean isCart = CoasterCartResolve.isCartPod(sub);
                if (isCart) {
                    renderModel(buffer, pose, CoasterCartModels.BOTTOM.get());
                    float speed = 0f;
                    // If the velocity cannot be read, the speed stays 0 and the wheel holds its
                    // angle this frame.
                    try { speed = (float) sub.velocityAt(anchor).length(); }
                    catch (Throwable ignored) { }
                    // The first frame stores speed * 0.08 as is, and later frames add to it and
                    // wrap modulo 2π so the angle keeps float precision. For example, a speed of
                    // 10 adds 0.8 rad per frame.
                    float spin = wheelSpin.merge(sub.id(), speed * 0.08f,
                            (a, b) -> (a + b) % TWO_PI);
                    // wheel: same parent transform, then pivot on the axle, spin about X, pivot back.
                    PoseStack wps = new PoseStack();
                    wps.translate(anchor.x - camera.x, anchor.y - camera.y, anchor.z - camera.z);
                    McClientCompat.rotate(wps, q);
                    // Shifts only along X before spinning, so the X-axis rotation passes through
                    // the model-space line y = 0.5, z = 0.5, which is the axle. The translate
                    // after the spin completes the usual -0.5 centring.
                    wps.translate(-0.5F, 0F, 0F);
                    McClientCompat.rotate(wps, Axis.XP.rotation(spin));
                    wps.translate(0F, -0.5F, -0.5F);
                    renderModel(buffer, wps.last(), CoasterCartModels.WHEEL_AXIS.get());
                    // Only cart pods feed the coupling pass below.
                    cartCenters.put(sub.id(), anchor);
                }

                // Light at the pod's anchor for the extra blocks (block light at least 2).
                BlockPos anchorBp = BlockPos.containing(anchor);
                // Block light is clamped up to at least 2, so embedded blocks on a pod in full
                // darkness still read faintly instead of black.
                int bl = Math.max(level.getBrightness(LightLayer.BLOCK, anchorBp), 2);
                int sl = level.getBrightness(LightLayer.SKY, anchorBp);
                // Packs the lightmap coordinate as sky << 20 | block << 4, the same layout as
                // FULLBRIGHT. For example, sky 15 and block 15 give 0x00F000F0, while sky 0 and
                // block 2 give 0x00000020.
                int extraLight = (sl << 20) | (bl << 4);
                quadInstance.setLightCoords(extraLight);

                // Extra blocks embedded in the pod's zone beyond the centre block, rendered through the
                // same pose at their offset. The occupied cells are cached and re-scanned every few frames;
                // the scan covers the pod's used-block bounds (capped), or a small default cube.
                LevelAccessor embedded = sub.zone().localBlocks();
                BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
                UUID cartId = sub.id();
                List<int[]> cells = extraCellCache.get(cartId);
                Integer stamp = extraCellStamp.get(cartId);
                // Re-scans when this pod has no cache or its stamp is EXTRA_RESCAN_FRAMES or more
                // frames old. The int subtraction stays correct even after renderFrame wraps
                // around. Blocks added to the zone can appear up to that many frames late.
                if (cells == null || stamp == null || renderFrame - stamp >= EXTRA_RESCAN_FRAMES) {
                    cells = new ArrayList<>();
                    int loX = -CART_BLOCK_SCAN, loY = -CART_BLOCK_SCAN, loZ = -CART_BLOCK_SCAN;
                    int hiX = CART_BLOCK_SCAN, hiY = CART_BLOCK_SCAN, hiZ = CART_BLOCK_SCAN;
                    try {
                        BoundingBox bb = sub.zone().usedBlocks();
                        // Inverted or missing bounds keep the default ±3 cube, which is 7³ = 343
                        // cells minus the centre. The ±48 cap bounds the worst case at 97³, or
                        // about 913k block reads per scan.
                        if (bb != null && bb.maxX() >= bb.minX() && bb.maxY() >= bb.minY() && bb.maxZ() >= bb.minZ()) {
                            // Bounds are converted to offsets from the zone's centre block,
                            // because localBlocks addresses the centre as (0,0,0).
                            loX = Math.max(bb.minX() - centerBlock.getX(), -MAX_BLOCK_SCAN);
                            loY = Math.max(bb.minY() - centerBlock.getY(), -MAX_BLOCK_SCAN);
                            loZ = Math.max(bb.minZ() - centerBlock.getZ(), -MAX_BLOCK_SCAN);
                            hiX = Math.min(bb.maxX() - centerBlock.getX(), MAX_BLOCK_SCAN);
                            hiY = Math.min(bb.maxY() - centerBlock.getY(), MAX_BLOCK_SCAN);
                            hiZ = Math.min(bb.maxZ() - centerBlock.getZ(), MAX_BLOCK_SCAN);
                        }
                    } catch (Throwable ignored) { }
                    for (int dx = loX; dx <= hiX; dx++)
                    for (int dy = loY; dy <= hiY; dy++)
                    for (int dz = loZ; dz <= hiZ; dz++) {
                        // Excludes the centre, which was already drawn as the main model, so it is
                        // not drawn twice.
                        if (dx == 0 && dy == 0 && dz == 0) continue; // centre block is the main model above
                        BlockState extra = embedded.getBlockState(mp.set(dx, dy, dz));
                        if (extra == null || extra.isAir()) continue;
                        cells.add(new int[]{dx, dy, dz});
                    }
                    extraCellCache.put(cartId, cells);
                    extraCellStamp.put(cartId, renderFrame);
                }
                for (int[] c : cells) {
                    BlockState extra = embedded.getBlockState(mp.set(c[0], c[1], c[2]));
                    // Cached cells are re-read every frame, so a block that became air since the
                    // last scan is skipped without waiting for a re-scan.
                    if (extra == null || extra.isAir()) continue;
                    PoseStack bp = new PoseStack();
                    bp.translate(anchor.x - camera.x, anchor.y - camera.y, anchor.z - camera.z);
                    McClientCompat.rotate(bp, q);
                    bp.translate(c[0], c[1], c[2]);
                    bp.translate(-0.5F, -0.5F, -0.5F);
                    // The variant seed comes from the cell offset. Tinting samples the zone
                    // position, which is the centre plus the offset.
                    renderTintedBlock(buffer, bp.last(), mc.getModelManager().getBlockStateModelSet().get(extra),
                            Mth.getSeed(c[0], c[1], c[2]), extra, blockView(level).at(anchorBp), centerBlock.offset(c[0], c[1], c[2]), extraLight);
                }
                // Added only after the whole pod rendered. A pod that throws is treated like one
                // not rendered, and its cached state is pruned.
                renderedIds.add(cartId);
            } catch (Throwable t) {
                CoasterDiag.log("[COASTER-RENDER] pod render failed", t);
            }
        }

        // drop wheel/extra-cell state for pods not rendered this frame.
        if (extraCellCache.size() > renderedIds.size()) {
            extraCellCache.keySet().retainAll(renderedIds);
            extraCellStamp.keySet().retainAll(renderedIds);
        }
        wheelSpin.keySet().retainAll(renderedIds);

        // Each following pass has its own guard so one failure doesn't abort the others.
        try {
            BalloonTetherRenderer.renderInto(buffer, ms, camera, partialTick, level);
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER-RENDER] balloon tether render failed", t);
        }
        try {
            ChainLiftSpanRenderer.renderInto(buffer, ms, camera, partialTick, level);
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER-RENDER] chain-lift span render failed", t);
        }
        try {
            ChainLiftShaftRenderer.renderInto(buffer, ms, camera, partialTick, level);
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER-RENDER] chain-lift shaft render failed", t);
        }
        try {
            CoasterTrackCpuRender.renderInto(buffer, camera, level);
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER-RENDER] cpu track render failed", t);
        }
        try {
            CoasterSpeedStreaks.renderInto(buffer, camera);
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER-RENDER] speed streaks failed", t);
        }
        try {
            CoasterCartCouplingRenderer.renderInto(buffer, ms, camera, level, cartCenters);
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER-RENDER] cart coupling render failed", t);
        }
    }

    /** A pod's block at local-zone (0,0,0); null if unreadable. */
    @Nullable
    private static BlockState mainBlock(Pod sub) {
        try {
            // The zone's local (0,0,0) is the centre block, matching the offsets used for embedded
            // blocks.
            return sub.zone().localBlocks().getBlockState(BlockPos.ZERO);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Batches a block model's quads (cullface + no-cullface) through the given pose. */
    private void renderModel(CoasterBuffer buffer, PoseStack.Pose pose, BlockStateModel model) {
        renderModel(buffer, pose, model, false, 0L);
    }

    /** As {@link #renderModel(CoasterBuffer, PoseStack.Pose, BlockStateModel)} but, when
     *  {@code diffuse}, shades each face by its direction. */
    private void renderModel(CoasterBuffer buffer, PoseStack.Pose pose, BlockStateModel model, boolean diffuse) {
        renderModel(buffer, pose, model, diffuse, 0L);
    }

    /** As {@link #renderModel(CoasterBuffer, PoseStack.Pose, BlockStateModel, boolean)} with a
     *  seeded RandomSource so variant-weighted models pick their variant. */
    private void renderModel(CoasterBuffer buffer, PoseStack.Pose pose, BlockStateModel model, boolean diffuse, long variantSeed) {
        if (model == null) return;
        parts.clear();
        // Seed 0 by default gives a fixed variant every frame, so weighted models do not flicker.
        RANDOM.setSeed(variantSeed);
        model.collectParts(RANDOM, parts);
        if (parts.isEmpty()) return;
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockCutout());
        for (BlockStateModelPart part : parts) {
            // With diffuse on, cullface-less quads are reset to white before the per-face shades
            // are applied.
            if (diffuse) quadInstance.setColor(-1); // quads without a cullface stay unshaded
            emit(vc, pose, part.getQuads(null));
            for (Direction dir : DIRECTIONS) {
                if (diffuse) quadInstance.setColor(diffuseFaceColor(dir));
                emit(vc, pose, part.getQuads(dir));
            }
        }
        // Restores white so the next model is not left shaded with the last face colour.
        if (diffuse) quadInstance.setColor(-1); // restore for the next model
    }

    /** Renders a block model with a uniform alpha ({@code alpha} 0..255) in the translucent
     *  entity-block render type. */
    private void renderModelTranslucent(CoasterBuffer buffer, PoseStack.Pose pose, BlockStateModel model, int alpha) {
        if (model == null) return;
        parts.clear();
        RANDOM.setSeed(0L);
        model.collectParts(RANDOM, parts);
        if (parts.isEmpty()) return;
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockTranslucent());
        // Alpha comes from the low byte of the argument; RGB stays white, so only opacity changes.
        quadInstance.setColor(((alpha & 0xFF) << 24) | 0x00FFFFFF);
        for (BlockStateModelPart part : parts) {
            emit(vc, pose, part.getQuads(null));
            for (Direction dir : DIRECTIONS) emit(vc, pose, part.getQuads(dir));
        }
        quadInstance.setColor(-1);
    }

    /** Renders a block model tinted to a single 0xRRGGBB colour. */
    private void renderModelColored(CoasterBuffer buffer, PoseStack.Pose pose, BlockStateModel model, int rgb) {
        if (model == null) return;
        parts.clear();
        RANDOM.setSeed(0L);
        model.collectParts(RANDOM, parts);
        if (parts.isEmpty()) return;
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockCutout());
        // Alpha is forced to 0xFF, so an rgb value with zero alpha, like the default balloon red,
        // still draws opaque.
        quadInstance.setColor(0xFF000000 | (rgb & 0x00FFFFFF));
        for (BlockStateModelPart part : parts) {
            emit(vc, pose, part.getQuads(null));
            for (Direction dir : DIRECTIONS) emit(vc, pose, part.getQuads(dir));
        }
        quadInstance.setColor(-1);
    }

    /** The balloon pod's block-entity colour, or a default red when unavailable. */
    private static int balloonColor(Pod sub) {
        try {
            BlockEntity be = sub.zone().localBlocks().getBlockEntity(BlockPos.ZERO);
            // A missing or foreign block entity falls back to the default red.
            if (!(be instanceof BalloonBlockEntity balloon)) return 0x00E0392F;
            return balloon.color();
        } catch (Throwable ignored) {
            return 0x00E0392F;
        }
    }

    /** Reused world reader, rebuilt when the client level changes. */
    private PodBlockView blockView(Level level) {
        ClientLevel cl = (ClientLevel) level;
        // Rebuilt when the client level changes, so the view never reads a previous level.
        if (blockView == null || blockView.level() != cl) blockView = new PodBlockView(cl);
        return blockView;
    }

    /**
     * Renders one embedded block through the Fabric renderer so tint sources sample the given view and
     * position, with direction shading and the given light written per vertex. If that fails, falls back
     * to the baked quads with direction shading and tint.
     */
    private void renderTintedBlock(CoasterBuffer buffer, PoseStack.Pose pose, BlockStateModel model, long variantSeed,
                                   BlockState state, PodBlockView view, BlockPos zonePos, int light) {
        if (model == null) return;
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockCutout());
        try {
            // The emitter is created once and bound to emitQuad. The emit* fields carry the
            // current block's target, pose, state, view, position and light into that callback, so
            // they must all be set before emitQuads runs.
            if (emitter == null) emitter = Renderer.get().quadEmitter(this::emitQuad);
            emitTarget = vc;
            emitPose = pose;
            emitState = state;
            emitView = view;
            emitPos = zonePos;
            emitLight = light;
            // Seeding with the cell's seed keeps weighted variants stable per cell across frames.
            // The cull predicate below always returns false, so every face is emitted.
            RANDOM.setSeed(variantSeed);
            ((FabricBlockStateModel) model).emitQuads(emitter, view, zonePos, state, RANDOM, f -> false);
        } catch (Throwable t) {
            // Any failure lands here, including a model that is not a FabricBlockStateModel. The
            // fallback redraws the part quads with face shading and tint.
            CoasterDiag.log("placed block render (world-aware) failed, using the plain model", t);
            parts.clear();
            RANDOM.setSeed(variantSeed);
            model.collectParts(RANDOM, parts);
            BlockColors bc = Minecraft.getInstance().getBlockColors();
            for (BlockStateModelPart part : parts) {
                emitTinted(vc, pose, part.getQuads(null), -1, state, view, zonePos, bc);
                for (Direction dir : DIRECTIONS) {
                    emitTinted(vc, pose, part.getQuads(dir), diffuseFaceColor(dir), state, view, zonePos, bc);
                }
            }
            quadInstance.setColor(-1);
        }
    }

    /** Fabric emitter callback: colour by the quad's shade direction × the block's tint, with the current light. */
    private void emitQuad(MutableQuadView quad) {
        Direction shadeFace = McClientCompat.shadeFace(quad);
        // Quads with no shade face stay unshaded; -1 is opaque white, which leaves the colour
        // unchanged under multiplyArgb.
        int color = shadeFace != null ? diffuseFaceColor(shadeFace) : -1;
        int tintIndex = quad.tintIndex();
        if (tintIndex >= 0) {
            BlockTintSource src = Minecraft.getInstance().getBlockColors().getTintSource(emitState, tintIndex);
            if (src != null) {
                // The tint is forced opaque before multiplying, so a tint source's alpha bits
                // never make the block transparent.
                color = multiplyArgb(color, 0xFF000000 | (src.colorInWorld(emitState, emitView, emitPos) & 0x00FFFFFF));
            }
        }
        for (int i = 0; i < 4; i++) {
            // Multiplies into the vertex colour the quad already carries, then overwrites the
            // light on all four vertices with the pod's anchor light.
            quad.color(i, multiplyArgb(quad.color(i), color));
            quad.lightmap(i, emitLight);
        }
        quad.buffer(OverlayTexture.NO_OVERLAY, emitPose, emitTarget);
    }

    /** Baked-quad fallback: colour by the base colour × the block's tint. */
    private void emitTinted(VertexConsumer vc, PoseStack.Pose pose, List<BakedQuad> quads, int baseColorArgb,
                            BlockState state, BlockAndTintGetter tintLevel, BlockPos tintPos, BlockColors bc) {
        for (int i = 0; i < quads.size(); i++) {
            BakedQuad q = quads.get(i);
            int color = baseColorArgb;
            BakedQuad.MaterialInfo mi = q.materialInfo();
            if (mi.isTinted() && mi.tintIndex() >= 0) {
                BlockTintSource src = bc.getTintSource(state, mi.tintIndex());
                if (src != null) {
                    color = multiplyArgb(baseColorArgb, 0xFF000000 | (src.colorInWorld(state, tintLevel, tintPos) & 0x00FFFFFF));
                }
            }
            quadInstance.setColor(color);
            vc.putBakedQuad(pose, q, quadInstance);
        }
    }

    /** Component-wise ARGB multiply. */
    private static int multiplyArgb(int a, int b) {
        // Alpha is read with >>> so a set top bit is not sign-extended.
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Each channel becomes x * y / 255, truncated. For example, 0x80 × 0xCC gives 128 * 204 /
        // 255 = 102 (0x66), and 255 × 255 stays 255, so white is an identity.
        return ((aa * ba / 255) << 24) | ((ar * br / 255) << 16) | ((ag * bg / 255) << 8) | (ab * bb / 255);
    }

    /**
     * Fixed shade per direction (down 0.5, up 1.0, north/south 0.8, east/west 0.6) × 255 as an opaque
     * ARGB multiplier.
     */
    private static int diffuseFaceColor(Direction dir) {
        float f;
        switch (dir) {
            case DOWN -> f = 0.5F;
            case UP -> f = 1.0F;
            case NORTH, SOUTH -> f = 0.8F;
            default -> f = 0.6F; // EAST, WEST
        }
        // Gives 0.5 → 128 (127.5 rounds up), 0.8 → 204, 0.6 → 153 and 1.0 → 255.
        int c = Math.round(f * 255.0F);
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    private void emit(VertexConsumer vc, PoseStack.Pose pose, List<BakedQuad> quads) {
        for (int i = 0; i < quads.size(); i++) {
            vc.putBakedQuad(pose, quads.get(i), quadInstance);
        }
    }
}
