package dev.samp.sampphysics.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.PodLayer;
import dev.samp.sampphysics.compat.EngineClientCompat;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.ClientPodGrid;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.RenderedPod;
import dev.samp.sampphysics.zone.HiddenChunkHolder;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.renderer.v1.render.ChunkSectionLayerHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Renders the pods the engine draws: their blocks, replayed from a cached mesh in mesh mode or
 * handed to the game as moving blocks, their fluids, their block entities and the layers
 * registered with RenderRules.
 *
 * <p>A pod whose rendering throws twice is skipped until one of its blocks changes; a block
 * entity type that throws is skipped on pods from then on, and a layer that throws is logged
 * once.
 */
public final class PodRenderer {

    /**
     * One stack shared by every pod. Each path sets it back to identity, because place adds to the
     * current pose.
     */
    private static final PoseStack STACK = new PoseStack();
    /** Scratch for the world position of a block corner. */
    private static final Vector3d CORNER = new Vector3d();
    /**
     * Set from the pod's rotation at the start of renderPod, before any place call reads it.
     */
    private static final Quaternionf TURN = new Quaternionf();

    /** The fluid renderer and the fluid model set it was built over. */
    private static FluidRenderer fluids;
    private static FluidStateModelSet fluidModels;

    /** Whether the last frame rendered in mesh mode. */
    private static boolean meshBefore;

    /** Block entity types whose rendering threw; skipped on pods from then on. */
    private static final Set<BlockEntityType<?>> BROKEN = new HashSet<>();
    /** Layers that threw, so each is logged only once. */
    private static final Set<PodLayer> FAILED_LAYERS = Collections.newSetFromMap(new IdentityHashMap<>());

    private PodRenderer() {}

    /** The fluid renderer, rebuilt when the fluid model set was replaced. */
    public static FluidRenderer fluids() {
        FluidStateModelSet now = Minecraft.getInstance().getModelManager().getFluidStateModelSet();
        // Compared by reference: a reloaded fluid model set gets a new renderer.
        if (fluids == null || fluidModels != now) {
            fluidModels = now;
            fluids = new FluidRenderer(fluidModels);
        }
        return fluids;
    }

    public static void render(LevelRenderState frame, SubmitNodeCollector collector) {
        long begin = System.nanoTime();
        dev.samp.sampphysics.render.RenderStats.frameBegins(begin);
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ClientPodGrid grid = level == null ? null : PodGrid.forLevel(level);
        CameraRenderState camera = frame.cameraRenderState;
        if (grid == null || camera == null || camera.pos == null) return;
        // Both returns come before the mesh bookkeeping, so meshBefore and change listening stay
        // as they were.
        if (RenderRules.isLeftToOlderMod()) return;
        // the game's render distance in blocks, plus a margin
        double maxDistance = mc.options.getEffectiveRenderDistance() * 16.0 + 32.0;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        List<RenderedPod> pods = grid.allPods();
        boolean mesh = dev.samp.sampphysics.render.RenderSettings.mode() == dev.samp.sampphysics.render.RenderMode.MESH;
        // gameModeNow runs only on the first frame after mesh mode was left.
        if (mesh) PodMeshes.frameBegins(mc, pods);
        else if (meshBefore) PodMeshes.gameModeNow(pods);
        meshBefore = mesh;
        int pods_ = 0, sides = 0;
        var models = mc.getModelManager().getBlockStateModelSet();
        for (RenderedPod pod : pods) {
            PodRenderData data = pod.renderData();
            if (pod.isRemoved() || data.isGivenUp() || !RenderRules.renderedByEngine(pod)) continue;
            AABB box = pod.enclosingBox().aabb();
            if (!inSight(box, camera, maxDistance)) continue;
            pods_++;
            try { sides += renderPod(mc, pod, collector, camera, partial, mesh, models); }
            catch (Throwable t) {
                // true only once per pod, so the first failure is silent and only giving up is
                // logged.
                if (data.failed()) {
                    Engine.LOGGER.error("Rendering pod {} failed twice, it is not rendered until one of its blocks changes", pod.id(), t);
                }
            } finally {
                // leave the stack clean for the next pod, whatever the failed one left on it
                while (!STACK.isEmpty()) STACK.popPose();
                STACK.setIdentity();
            }
        }
        dev.samp.sampphysics.render.RenderStats.counted(pods_, sides);
        dev.samp.sampphysics.render.RenderStats.submitted(System.nanoTime() - begin);
    }

    /** Hands the blocks to the game as moving blocks, each placed by the pod's pose; returns their side count. */
    private static int handOver(List<RenderedBlock> blocks, SubmitNodeCollector collector, Pose pose, Vec3 camera, BlockStateModelSet models) {
        int sides = 0;
        for (RenderedBlock b : blocks) {
            place(pose, b.blockPos, camera);
            RenderCalls.movingBlock(collector, STACK, b);
            // Back to identity per block, since place translates from the current pose.
            STACK.setIdentity();
            sides += b.sides(models);
        }
        return sides;
    }

    /** Whether any chunk of the pod's zone holds a block entity. */
    private static boolean holdsBlockEntities(RenderedPod pod) {
        for (HiddenChunkHolder h : pod.zone().heldChunks()) if (!h.getChunk().getBlockEntities().isEmpty()) return true;
        return false;
    }

    private static boolean inSight(AABB box, CameraRenderState camera, double renderDistance) {
        var eye = camera.pos;
        // distance from the eye to the box per axis, zero inside it
        double dx = Math.max(0, Math.max(box.minX - eye.x, eye.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - eye.y, eye.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - eye.z, eye.z - box.maxZ));
        // Squared distances are compared, so no square root is taken.
        if (dx * dx + dy * dy + dz * dz > renderDistance * renderDistance) return false;
        // With no frustum, distance alone decides.
        return camera.cullFrustum == null || camera.cullFrustum.isVisible(box);
    }

    /** The moving-block render type for a chunk section layer. */
    private static RenderType layerType(ChunkSectionLayer layer) {
        return switch (layer) {
            case SOLID -> RenderTypes.solidMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            // Translucent and every other layer fall back to the translucent type.
            default -> RenderTypes.translucentMovingBlock();
        };
    }

    /**
     * Moves the stack to the world corner of a zone block, relative to the camera, and turns it
     * by the pod's rotation.
     */
    private static void place(Pose pose, BlockPos zone, Vec3 camera) {
        pose.toWorld(CORNER.set(zone.getX(), zone.getY(), zone.getZ()));
        // The camera is subtracted in double before the float cast, so positions far from the
        // origin keep their precision.
        STACK.translate(
                (float) (CORNER.x - camera.x),
                (float) (CORNER.y - camera.y),
                (float) (CORNER.z - camera.z));
        EngineClientCompat.rotate(STACK, TURN);
    }

    /**
     * Renders the pod's block entities the engine handles, with the dispatcher's camera moved
     * into the zone's coordinates meanwhile.
     */
    private static void renderBlockEntities(Minecraft mc, RenderedPod pod, Pose pose, SubmitNodeCollector collector,
                                            CameraRenderState camera, float partial) {
        if (!holdsBlockEntities(pod)) return;
        var dispatcher = mc.getBlockEntityRenderDispatcher();
        // Block entities sit at zone positions, so the dispatcher's camera is moved into zone
        // space to match.
        var cameraInZone = pose.toZone(new Vector3d(camera.pos.x, camera.pos.y, camera.pos.z),
                new Vector3d());
        dispatcher.prepare(new Vec3(cameraInZone.x, cameraInZone.y, cameraInZone.z));
        try {
            for (HiddenChunkHolder h : pod.zone().heldChunks()) {
                for (var be : h.getChunk().getBlockEntities().values()) {
                    if (BROKEN.contains(be.getType())) continue;
                    if (!dev.samp.sampphysics.render.PodRenderData.byEngine(be.getBlockState())) continue;
                    renderBlockEntity(dispatcher, pod, pose, be, collector, camera, partial);
                }
            }
        } finally {
            // back to the real camera
            dispatcher.prepare(camera.pos);
        }
    }

    private static void renderBlockEntity(BlockEntityRenderDispatcher dispatcher,
                                          RenderedPod pod, Pose pose, BlockEntity be,
                                          SubmitNodeCollector collector, CameraRenderState camera, float partial) {
        try {
            var state = RenderCalls.extract(dispatcher, be, partial);
            if (state == null) return;
            // lit as the pod's look sees the block's position
            state.lightCoords = RenderCalls.lightCoords(pod.renderData().look(), be.getBlockPos());
            // The light comes from the pod's look at the zone position, not from the level where
            // the pod appears.
            place(pose, be.getBlockPos(), camera.pos);
            dispatcher.submit(state, STACK, collector, camera);
        } catch (Throwable t) {
            // One throw disables the whole type on all pods for the rest of the run.
            BROKEN.add(be.getType());
            Engine.LOGGER.warn("Rendering a {} on a pod failed, that kind is skipped on pods from now on",
                    BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()), t);
        } finally {
            STACK.setIdentity();
        }
    }

    private static int renderPod(Minecraft mc, RenderedPod pod, SubmitNodeCollector collector, CameraRenderState camera,
                                 float partial, boolean meshMode, BlockStateModelSet models) {
        PodRenderData data = pod.renderData();
        Pose pose = pod.renderedPose();
        Vec3 at = camera.pos;
        TURN.set(pose.rotation());
        // no mesh: the game draws every block as a moving block
        PodMesh mesh = meshMode ? PodMeshes.ready(data, pose) : null;
        final int sides;
        if (mesh != null) {
            // the mesh is built around the zone's center
            place(pose, pod.zone().center(), at);
            // An empty layer is not submitted.
            if (mesh.solid.sides() > 0) collector.submitCustomGeometry(STACK,
                    ChunkSectionLayerHelper.getMovingBlockRenderType(ChunkSectionLayer.SOLID), mesh.solidReplay);
            if (mesh.cutout.sides() > 0) collector.submitCustomGeometry(STACK,
                    ChunkSectionLayerHelper.getMovingBlockRenderType(ChunkSectionLayer.CUTOUT), mesh.cutoutReplay);
            STACK.setIdentity();
            // Blocks the builder could not take are still drawn, as moving blocks.
            sides = mesh.sides() + handOver(mesh.leftToGame, collector, pose, at, models);
        } else {
            sides = handOver(data.blocks(), collector, pose, at, models);
        }
        // fluid geometry is relative to its section, so the stack goes back to the section origin
        var fluidModels = mc.getModelManager().getFluidStateModelSet();
        for (RenderedFluid f : data.fluids()) {
            BlockPos at2 = f.at;
            place(pose, at2, at);
            // Fluid vertices are relative to their section: x 37 gives 37 & 15 = 5, so the stack
            // moves back 5. A negative x of -3 gives 13.
            STACK.translate(-(at2.getX() & 15), -(at2.getY() & 15), -(at2.getZ() & 15));
            collector.submitCustomGeometry(STACK, layerType(fluidModels.get(f.fluid).layer()), f);
            STACK.setIdentity();
        }
        renderBlockEntities(mc, pod, pose, collector, camera, partial);
        if (!RenderRules.layers().isEmpty()) {
            place(pose, pod.zone().center(), at);
            // each layer gets its own pose, so one cannot disturb the next
            for (PodLayer layer : RenderRules.layers()) {
                STACK.pushPose();
                try { layer.render(pod, STACK, collector, partial); }
                catch (Throwable t) {
                    if (FAILED_LAYERS.add(layer)) Engine.LOGGER.error("A pod layer ({}) failed on pod {}, later failures of that layer are not logged", layer.getClass().getName(), pod.id(), t);
                }
                // The catch takes every Throwable, so the pop always follows the push.
                STACK.popPose();
            }
            STACK.setIdentity();
        }
        return sides;
    }
}
