package dev.samp.sampphysics.physics.links;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.api.HingeLink;
import dev.samp.sampphysics.api.Link;
import dev.samp.sampphysics.api.RopeLink;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.parked.ParkedPods;
import dev.samp.sampphysics.physics.Joint;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.physics.still.StillScene;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.save.SaveFiles;
import dev.samp.sampphysics.save.WorldMarker;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * Every link of a level: making them, remaking kept links whose joint is gone,
 * and saving the kept links to a file of the level.
 */
public final class LevelLinks {

    /** The file name, under the level directory. */
    private static final String FILE = "links.dat";
    /** The format the file is written in. */
    private static final int FORMAT = 1;

    /** Failed remakes in a row after which a kept link is forgotten. */
    private static final int TRIES = 20;

    private final ServerLevel level;
    private final Scene scene;

    /** Links kept in the world; an unkept link lives only in {@link #handedOut}. */
    private final List<EngineLink> kept = new ArrayList<>();
    /** Links that were handed out and may still be alive. */
    private final List<EngineLink> handedOut = new ArrayList<>();
    /** Whether anything was ever kept or read, so the file is written. */
    private boolean everKept;
    /** Whether the one-shot line about the missing library was told. */
    private boolean toldStill;
    /** Whether the file is left exactly as it stands. */
    private boolean fileLeftAlone;

    public LevelLinks(final ServerLevel level, final Scene scene) {
        this.level = level;
        this.scene = scene;
    }

    /** Every kept link, live or waiting. */
    public Collection<? extends Link> all() {
        // A copy, so callers cannot change the kept list, and keep or drop during their loop does
        // not disturb it.
        return List.copyOf(kept);
    }

    /**
     * Blocks were moved off {@code from} onto {@code into}; kept links whose
     * end sat on the moved blocks follow them and let go of their joint, so it
     * is made again.
     */
    public void blocksMoved(@Nullable final LivePod from, final LivePod into, final BlockMove move,
                                   final Iterable<BlockPos> blocks) {
        if (kept.isEmpty()) {
            return;
        }
        final UUID fromId = from == null ? null : from.id();
        // The moved blocks are turned into a set only once a link has an end on the source pod,
        // and the Iterable is read at most once.
        LongSet moved = null;
        for (final EngineLink link : kept) {
            boolean follows = false;
            for (int side = 0; side <= 1; side++) {
                // A null fromId matches ends fixed to the world, because Objects.equals treats two
                // nulls as equal.
                if (!Objects.equals(link.recipe.pods[side], fromId)) {
                    continue;
                }
                if (moved == null) {
                    moved = new LongOpenHashSet();
                    for (final BlockPos block : blocks) {
                        moved.add(block.asLong());
                    }
                }
                if (!link.recipe.endMoves(side, fromId, moved, level)) {
                    continue;
                }
                // The end now names the pod the blocks went into and takes the move.
                link.recipe.moveEnd(side, into.id(), move);
                follows = true;
            }
            // The joint is let go once even when both ends followed. The link stays kept and not
            // alive, so tick makes it again.
            if (follows) {
                link.letGo();
            }
        }
    }

    /** The links that are still joined. */
    public int count() {
        // Pruning first keeps dead unkept links out of the count. Unkept live links still count.
        forgetGone();
        int live = 0;
        for (final EngineLink link : handedOut) {
            if (link.isAlive()) {
                live++;
            }
        }
        return live;
    }

    /** A hinge turning about one axis, or null when the level cannot make one. */
    @Nullable
    public HingeLink hinge(@Nullable final LivePod first, @Nullable final LivePod second,
                                  final Vector3dc firstAt, final Vector3dc secondAt,
                                  final Vector3dc firstAxis, final Vector3dc secondAxis) {
        EngineHinge.checkAxis(firstAxis, "first");
        EngineHinge.checkAxis(secondAxis, "second");
        final LinkRecipe recipe = LinkRecipe.hinge(idOf(first), idOf(second), firstAt, secondAt, firstAxis, secondAxis);
        // Lined up with the pods' present rotations; a world end uses the identity turn.
        recipe.lineUp(turnOf(first), turnOf(second));
        return make(new EngineHinge(recipe, this), first, second);
    }

    /**
     * Reads the kept links of this level from its file. Links naming a pod
     * that is nowhere to be found are dropped.
     */
    public void load(final ServerPodGrid grid, final ParkedPods parking) {
        // An older world marker skips loading, and save skips writing too, so the file stays as it
        // is.
        if (WorldMarker.isOlder()) {
            return;
        }
        final Path file = file();
        if (!Files.isRegularFile(file)) {
            return;
        }
        // Set once a file exists, so a later save rewrites it even if every entry is dropped and
        // the list ends up empty.
        everKept = true;
        final CompoundTag root;
        try {
            root = SaveFiles.read(file);
        } catch (final IOException | RuntimeException broken) {
            leaveFileAlone("cannot be read (" + broken.getClass().getSimpleName() + ")");
            return;
        }
        // A missing format reads as 0 and is accepted.
        final int format = root.getIntOr("format", 0);
        if (format > FORMAT) {
            leaveFileAlone("was written by a newer SampPhysics (links format " + format + ")");
            return;
        }
        final ListTag saved = root.getListOrEmpty("links");
        // Every entry is checked before any is loaded. One newer shape leaves the whole file
        // untouched and loads none of it.
        for (int n = 0; n < saved.size(); n++) {
            if (LinkRecipe.isNewerShape(saved.getCompoundOrEmpty(n))) {
                leaveFileAlone("holds a kind of link a newer SampPhysics made");
                return;
            }
        }
        int dropped = 0;
        for (int n = 0; n < saved.size(); n++) {
            final LinkRecipe recipe = LinkRecipe.read(saved.getCompoundOrEmpty(n));
            // A null pod means the world end, which known always accepts.
            if (recipe == null
                    || !known(recipe.pods[0], grid, parking)
                    || !known(recipe.pods[1], grid, parking)) {
                dropped++;
                continue;
            }
            final EngineLink link = EngineLink.of(recipe, this);
            // A loaded link has no joint yet; tick makes it once its pods are present.
            link.kept = true;
            kept.add(link);
            handedOut.add(link);
        }
        if (dropped > 0) {
            Engine.LOGGER.warn("{} kept links of {} were dropped: a pod they name is gone or the entry cannot be read",
                    dropped, level.dimension().identifier());
        }
    }

    /**
     * Forgets the kept links of a pod that was removed for good; other ways of
     * leaving keep them.
     */
    public void podLeft(final LivePod pod, final RemovalKind why) {
        // Only REMOVED forgets links; every other way of leaving keeps them waiting.
        if (why != RemovalKind.REMOVED || kept.isEmpty()) {
            return;
        }
        final UUID id = pod.id();
        // Cleared links are no longer kept nor alive, so forgetGone later drops them from
        // handedOut as well.
        kept.removeIf(link -> {
            if (!link.recipe.touches(id)) {
                return false;
            }
            link.kept = false;
            link.removed = true;
            link.joint = null;
            return true;
        });
    }

    /** A rope held to a length, or null when the level cannot make one. */
    @Nullable
    public RopeLink rope(@Nullable final LivePod first, @Nullable final LivePod second,
                                final Vector3dc firstAt, final Vector3dc secondAt, final double length) {
        EngineRope.checkLength(length);
        return make(new EngineRope(LinkRecipe.rope(idOf(first), idOf(second), firstAt, secondAt, length), this), first, second);
    }

    /**
     * Writes the kept links to the file, unless nothing was ever kept, the
     * file is left alone or the world is marked as older.
     */
    public void save() {
        // Skipped when nothing was ever kept, so a level that never used links writes no file.
        if (!everKept || fileLeftAlone || WorldMarker.isOlder()) {
            return;
        }
        final ListTag list = new ListTag();
        for (final EngineLink link : kept) {
            list.add(link.recipe.write());
        }
        final CompoundTag root = new CompoundTag();
        root.putInt("format", FORMAT);
        root.put("links", list);
        try {
            SaveFiles.write(file(), root);
        } catch (final IOException problem) {
            Engine.LOGGER.error("Could not save the kept links of {} ({})",
                    level.dimension().identifier(), problem.getClass().getSimpleName());
        }
    }

    /** A slide with the given axes locked, or null when the level cannot make one. */
    @Nullable
    public SlideLink slide(@Nullable final LivePod first, @Nullable final LivePod second,
                                  final Vector3dc firstAt, final Vector3dc secondAt,
                                  final Quaterniondc firstFrame, final Quaterniondc secondFrame,
                                  final Set<Axis> locked) {
        return make(new EngineSlide(LinkRecipe.slide(idOf(first), idOf(second), firstAt, secondAt,
                firstFrame, secondFrame, locked), this), first, second);
    }

    /**
     * Makes again the kept links whose joint is gone once the pods they name
     * are present, and forgets those that can never be made or fail too often.
     */
    public void tick(final ServerPodGrid grid) {
        if (kept.isEmpty()) {
            return;
        }
        // A copy, because forget removes from kept during the loop.
        for (final EngineLink link : List.copyOf(kept)) {
            if (link.isAlive()) {
                continue;
            }
            link.joint = null;
            final LivePod first = present(grid, link.recipe.pods[0]);
            final LivePod second = present(grid, link.recipe.pods[1]);
            // A null pod id is a world end and needs no pod. A named pod that is absent makes the
            // link wait without counting as a failure.
            if (first == null && link.recipe.pods[0] != null
                    || second == null && link.recipe.pods[1] != null) {
                continue;
            }
            try {
                final Joint made = scene.join(first, second, link.recipe);
                // Null means the scene cannot make joints; the link keeps waiting and no failure
                // is counted.
                if (made == null) continue;
                link.again(made);
                link.failedRemakes = 0;
            } catch (final IllegalArgumentException never) {
                forget(link, "it can never be made: " + never.getMessage());
            } catch (final RuntimeException failed) {
                // again may already have stored the joint before settle threw, so that half-set
                // joint is removed here.
                link.letGo();
                // The count is reset on success, so only 20 failing ticks in a row forget the
                // link.
                if (++link.failedRemakes >= TRIES) {
                    forget(link, "it failed " + TRIES + " ticks in a row: " + failed.getMessage());
                    continue;
                }
                if (link.failedRemakes == 1) {
                    // Only the first failure is told, the retries after it stay quiet.
                    Engine.LOGGER.warn("A kept {} link between {} and {} could not be made again, it tries again next tick: {}",
                            link.recipe.shape.saved, side(link.recipe.pods[0]), side(link.recipe.pods[1]),
                            failed.getMessage());
                }
            }
        }
    }

    /** A weld, two pods held rigidly, or null when the level cannot make one. */
    @Nullable
    public Link weld(@Nullable final LivePod first, @Nullable final LivePod second,
                            final Vector3dc firstAt, final Vector3dc secondAt, final Quaterniondc turn) {
        return make(new EngineWeld(LinkRecipe.weld(idOf(first), idOf(second), firstAt, secondAt, turn), this), first, second);
    }

    /** Stops keeping a link. */
    void drop(final EngineLink link) {
        kept.remove(link);
    }

    /** Keeps a link, so it is saved and made again when its joint is gone. */
    void keep(final EngineLink link) {
        // Set even when the link was already kept, so save writes the file from now on.
        everKept = true;
        // The contains check keeps the list free of duplicates.
        if (!kept.contains(link)) {
            kept.add(link);
        }
    }

    private Path file() {
        final Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        // The overworld keeps its file at the world root; other dimensions keep it in their own
        // storage folder, under sampphysics/links.dat.
        final Path dimension = level.dimension() == Level.OVERWORLD
                ? root
                : DimensionType.getStorageFolder(level.dimension(), root);
        return dimension.resolve("sampphysics").resolve(FILE);
    }

    /** Removes a kept link for good, with a warning. */
    private void forget(final EngineLink link, final String why) {
        Engine.LOGGER.warn("A kept {} link between {} and {} is forgotten, {}",
                link.recipe.shape.saved, side(link.recipe.pods[0]), side(link.recipe.pods[1]), why);
        // The link is also marked removed, so a later keep() on it throws.
        link.letGo();
        link.kept = false;
        link.removed = true;
        kept.remove(link);
    }

    /** Drops the handed-out links that are neither kept nor alive. */
    private void forgetGone() {
        // A kept link stays listed even without a joint, since tick may make it again.
        handedOut.removeIf(link -> !link.kept && !link.isAlive());
    }

    @Nullable
    private static UUID idOf(@Nullable final LivePod pod) {
        return pod == null ? null : pod.id();
    }

    /** Whether a named pod exists anywhere: in the grid, parked, or on disk. */
    private static boolean known(@Nullable final UUID id, final ServerPodGrid grid, final ParkedPods parking) {
        // A null id is a world end. Parked pods and pods on disk count as known, so links to pods
        // that are not loaded survive loading.
        return id == null
                || grid.byId(id) != null
                || parking.isParked(id)
                || parking.holdsOnDisk(id);
    }

    /**
     * Leaves the kept links file untouched for the rest of the session; the
     * kept links of this level then live in memory only.
     */
    private void leaveFileAlone(final String why) {
        // Stays true for the session, so save never writes over a file that could not be read or
        // is from a newer version.
        fileLeftAlone = true;
        Engine.LOGGER.error("The kept links file of {} {}; it is left exactly as it is"
                        + " and this level's kept links live in memory only until the game closes",
                level.dimension().identifier(), why);
    }

    /**
     * Joins the two pods and hands out the link, or returns null, telling
     * once when the level has no physics library.
     */
    @Nullable
    private <T extends EngineLink> T make(final T link, @Nullable final LivePod first, @Nullable final LivePod second) {
        final Joint made = scene.join(first, second, link.recipe);
        // On null the link is not listed in handedOut and is discarded.
        if (made == null) {
            tellStill();
            return null;
        }
        link.joint = made;
        // Pruning before adding keeps the list from growing with dead links.
        forgetGone();
        handedOut.add(link);
        return link;
    }

    @Nullable
    private static LivePod present(final ServerPodGrid grid, @Nullable final UUID id) {
        if (id == null) {
            return null;
        }
        final LivePod pod = grid.byId(id);
        // A pod that is flagged removed counts as absent.
        return pod == null || pod.isRemoved() ? null : pod;
    }

    private static String side(@Nullable final UUID id) {
        return id == null ? "the world" : "pod " + id;
    }

    /** Warns once when the level's scene has no physics library. */
    private void tellStill() {
        // Only a StillScene is told about; a null join from any other scene stays quiet.
        if (toldStill || !(scene instanceof StillScene)) {
            return;
        }
        toldStill = true;
        Engine.LOGGER.warn("Links (welds, slides, ropes, hinges) need the SampPhysics physics library, which is not in use in {} ({}); the link was not made, pods stand still",
                level.dimension().identifier(), EngineHooks.physicsStatus);
    }

    private static Quaterniondc turnOf(@Nullable final LivePod pod) {
        // A world end has no pod, so it uses the identity rotation.
        return pod == null ? new Quaterniond() : pod.pose().rotation();
    }
}
