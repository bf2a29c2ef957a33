package dev.samp.sampphysics.render;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.RenderedPod;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Every pod's cached mesh: the gate in front of the builder.
 *
 * <p>Each frame the changed sections are drained and handed to the watch of every kept mesh. A
 * mesh that came due is rebuilt while the frame's work budget lasts; past it, a due shape change
 * is drawn the game's way and any other due change keeps replaying the old mesh. A mesh whose
 * build or replay threw is given up and its pod is rendered the game's way from then on.
 */
final class PodMeshes {

    /** The client settings and model sets a mesh is built with. */
    record Settings(boolean smoothLight, boolean cutoutLeaves,
                    BlockStateModelSet models, BlockColors colors, Renderer renderer) {}

    /** Work time, in nanoseconds, the mesh builds of one frame may spend. */
    private static final long BUDGET = 3_000_000L;

    /**
     * Shared scratch sets: each frameBegins drains the changed sections and columns into them, and
     * every kept mesh's watch reads them in that same frame.
     */
    private static final LongOpenHashSet SECTIONS = new LongOpenHashSet();
    private static final LongOpenHashSet COLUMNS = new LongOpenHashSet();
    /**
     * Six ints each, in section coordinates: min x, y, z, then max x, y, z. Every boxes call
     * overwrites them, so builtAt is handed them right after.
     */
    private static final int[] ZONE_BOX = new int[6], WORLD_BOX = new int[6];

    private static Settings settings;
    private static MeshBuilder builder;
    /** The settings {@link #builder} was made for. */
    private static Settings builderFor;

    /** Work time spent building meshes this frame, the cap the frame's builds stay within. */
    private static long spent;

    private PodMeshes() {}

    /**
     * Start of a frame that renders pods in mesh mode: watch and drain the block changes, take
     * the current settings and tell every kept mesh which sections changed.
     */
    static void frameBegins(Minecraft mc, List<RenderedPod> pods) {
        ChangedSections.listen(true);
        ChangedSections.drainInto(SECTIONS, COLUMNS);
        boolean smooth = mc.options.ambientOcclusion().get();
        boolean cutoutLeaves = mc.options.cutoutLeaves().get();
        BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
        BlockColors colors = mc.getBlockColors();
        Renderer renderer = Renderer.get();
        // The model set, colors and renderer are compared by reference, so a reloaded set counts
        // as a change. When nothing differs, the same Settings object is kept, which lets
        // builder() and the watches compare by identity.
        if (settings == null || settings.smoothLight != smooth || settings.cutoutLeaves != cutoutLeaves
                || settings.models != models || settings.colors != colors
                || settings.renderer != renderer) {
            settings = new Settings(smooth, cutoutLeaves, models, colors, renderer);
        }
        // Reset before the early return, so every frame starts with the full budget even when no
        // block changed.
        spent = 0L;
        // With no changed section or column, no watch has anything to learn.
        if (SECTIONS.isEmpty() && COLUMNS.isEmpty()) return;
        for (RenderedPod pod : pods) {
            PodMesh mesh = pod.renderData().keptMesh();
            if (mesh != null) mesh.watch.changed(SECTIONS, COLUMNS);
        }
    }

    /**
     * Mesh mode was left for game mode: stop listening for changes and drop every mesh that did
     * not fail (a failed one is kept so its pod stays on the game's way).
     */
    static void gameModeNow(List<RenderedPod> pods) {
        ChangedSections.listen(false);
        for (RenderedPod pod : pods) {
            PodMesh mesh = pod.renderData().keptMesh();
            if (mesh != null && !mesh.failed) pod.renderData().dropMesh();
        }
    }

    /**
     * The mesh to replay for a pod this frame, or null when the pod is rendered the game's way
     * this frame:
     *  - null once the mesh gave up (failed), or when its last replay threw
     *  - the kept mesh when nothing is due
     *  - when something is due and the frame's budget is spent: null for a shape change, the
     *    kept mesh otherwise
     *  - else the freshly built mesh, or null when the build threw
     */
    @Nullable
    static PodMesh ready(PodRenderData data, Pose pose) {
        PodMesh mesh = data.mesh();
        // Once failed, a mesh stays failed. gameModeNow keeps such meshes, so the pod stays on the
        // game's way.
        if (mesh.failed) return null;
        // a replay that threw gives the mesh up for good
        Throwable replayFailed = mesh.solidReplay.failure() != null ? mesh.solidReplay.failure()
                : mesh.cutoutReplay.failure();
        if (replayFailed != null) {
            mesh.failed = true;
            mesh.clear();
            Engine.LOGGER.error("Rendering the mesh of pod {} failed, it is rendered the game's way from now on",
                    data.pod().id(), replayFailed);
            return null;
        }
        var due = mesh.watch.due(data.ticks(), pose, settings);
        if (due != MeshWatch.Due.NO) {
            // over budget: a shape change is drawn the game's way, anything else keeps the old mesh
            if (spent > 0L && spent >= BUDGET) {
                return due == MeshWatch.Due.SHAPE ? null : mesh;
            }
            build(data, mesh, pose);
            // build sets failed when it threw.
            return mesh.failed ? null : mesh;
        }
        return mesh;
    }

    /**
     * Section-coordinate boxes, one section wider on every side, of the pod's zone and of the
     * space it takes in the world.
     */
    private static void boxes(RenderedPod pod) {
        BlockBounds z = pod.zone().getBoundingBox();
        // The shift floors for negatives too: minX -1 gives section -1, widened to -2.
        ZONE_BOX[0] = (z.minX >> 4) - 1; ZONE_BOX[1] = (z.minY >> 4) - 1; ZONE_BOX[2] = (z.minZ >> 4) - 1;
        ZONE_BOX[3] = (z.maxX >> 4) + 1; ZONE_BOX[4] = (z.maxY >> 4) + 1; ZONE_BOX[5] = (z.maxZ >> 4) + 1;
        Bounds w = pod.enclosingBox();
        // Floor before the shift, so -0.5 becomes block -1, section -1, widened to -2.
        WORLD_BOX[0] = (Mth.floor(w.minX) >> 4) - 1; WORLD_BOX[1] = (Mth.floor(w.minY) >> 4) - 1; WORLD_BOX[2] = (Mth.floor(w.minZ) >> 4) - 1;
        WORLD_BOX[3] = (Mth.floor(w.maxX) >> 4) + 1; WORLD_BOX[4] = (Mth.floor(w.maxY) >> 4) + 1; WORLD_BOX[5] = (Mth.floor(w.maxZ) >> 4) + 1;
    }

    /**
     * Builds the pod's whole mesh anew. A build that throws gives the mesh up; the time taken
     * counts against the frame's budget either way.
     */
    private static void build(PodRenderData data, PodMesh mesh, Pose pose) {
        long start = System.nanoTime();
        RenderedPod pod = data.pod();
        PodLook look = data.look();
        List<RenderedBlock> blocks = data.blocks();
        try {
            // Forgotten first, so what is recorded comes only from this build's reads.
            look.forget();
            // what the look is asked during the build is handed to the watch
            look.record(true);
            mesh.clear();
            BlockPos origin = pod.zone().center();
            MeshBuilder using = builder();
            for (RenderedBlock block : blocks) {
                // a block the builder cannot take is drawn the game's way
                if (!using.add(mesh.solid, mesh.cutout, look, settings.models.get(block.blockState), block.blockPos,
                        block.blockState, origin)) {
                    mesh.leftToGame.add(block);
                }
            }
            boxes(pod);
            // Only reached after every block was added, so a build that throws stores no watch
            // state.
            mesh.watch.builtAt(data.ticks(), pose, settings, look.recorded(), ZONE_BOX, WORLD_BOX);
            RenderStats.built();
        } catch (Throwable t) {
            mesh.failed = true;
            mesh.clear();
            // Dropped so the next build starts from a new builder instead of one a throw left
            // midway.
            builder = null;
            Engine.LOGGER.error("Building the mesh of pod {} failed, it is rendered the game's way from now on",
                    pod.id(), t);
        } finally {
            look.record(false);
            // Runs on a throw as well: recording is switched off and the time still counts.
            spent += System.nanoTime() - start;
        }
    }

    /** The mesh builder, made anew whenever the settings changed. */
    private static MeshBuilder builder() {
        // Identity suffices because frameBegins replaces settings only when a field differs.
        if (builder == null || builderFor != settings) {
            builder = new MeshBuilder(settings.renderer, settings.smoothLight, settings.colors);
            builderFor = settings;
        }
        return builder;
    }
}
