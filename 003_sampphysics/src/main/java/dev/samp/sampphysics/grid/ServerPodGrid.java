package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.api.Solver;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.net.ToClient;
import dev.samp.sampphysics.parked.ParkedPods;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.zone.HiddenChunkHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A server level's pods: stepped each tick by the level's physics, saved with the level and told to
 * the level's players.
 */
public class ServerPodGrid extends PodGrid implements ServerPods {
    private final PodPhysics physics;
    private final ParkedPods parking;
    /** What the clients were last told of each pod's box and pose. */
    private final Map<UUID, Told> told = new HashMap<>();
    private long lastPosesAt = System.nanoTime();
    /** Pods the players were shown last tick: their zones' chunks follow a tick later, once the clients have the pods. */
    private final List<LivePod> coming = new ArrayList<>();

    private record Told(BlockBounds blocks, Pose pose, boolean moving, @Nullable String name) {
    }

    public ServerPodGrid(final ServerLevel level) {
        super(level, SIDE_BITS, ZONE_BITS, CORNER, CORNER);
        physics = new PodPhysics(level);
        parking = new ParkedPods(this);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public PodPhysics podPhysics() {
        return physics;
    }

    public ParkedPods getParking() {
        return parking;
    }

    /** Opens the physics and brings back the pods and kept links of the level. */
    public void initialize() {
        physics.initialize();
        parking.load();
        physics.links().load(this, parking);
    }

    /** Lets go of every pod, leaving its blocks in place, and closes the physics. */
    public void close() {
        for (final LivePod pod : allPods()) removePod(pod, RemovalKind.UNLOADED);
        physics.scene().close();
        forget(getLevel());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<LivePod> allPods() {
        return (List<LivePod>) super.allPods();
    }

    @Override
    public List<LivePod> all() {
        return allPods();
    }

    @Override
    @Nullable
    public LivePod byId(final UUID id) {
        return (LivePod) super.byId(id);
    }

    @Override
    public boolean isZoneSpace(final BlockPos pos) {
        return withinGrid(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public Solver solver() {
        return physics;
    }

    @Override
    public LivePod create(final PoseCopy pose) {
        final LivePod pod = addNewPod(new Pose(pose));
        pod.zone().createEmptyChunk(pod.zone().middleChunk());
        return pod;
    }

    /** A new pod, already in the physics. */
    @Override
    public LivePod addNewPod(final Pose pose) {
        final LivePod pod = (LivePod) super.addNewPod(pose);
        physics.added(pod);
        return pod;
    }

    @Override
    protected Pod make(final int zoneX, final int zoneZ, final Pose pose, final UUID id) {
        return new LivePod(getLevel(), id, zoneX, zoneZ, pose);
    }

    @Override
    protected void leaving(final Pod pod, final RemovalKind why) {
        PodEvents.fireRemoved((LivePod) pod, why);
    }

    @Override
    protected void removed(final Pod pod, final RemovalKind why) {
        final LivePod live = (LivePod) pod;
        physics.removed(live, why);
        if (why == RemovalKind.REMOVED) live.zone().breakAllBlocks();
        if (told.remove(pod.id()) != null) sendAll(new ToClient.PodGone(pod.cell()));
    }

    @Override
    public void tick() {
        super.tick();
        physics.tick(this);
        for (final LivePod pod : allPods()) {
            if (pod.isDueForRemoval()) removePod(pod, RemovalKind.REMOVED);
            else pod.refreshBounds();
        }
        tellClients();
    }

    /** Shows every pod of the level to a player who just came. */
    public void showAll(final ServerPlayer player) {
        for (final LivePod pod : allPods()) {
            ServerPlayNetworking.send(player, shown(pod));
            sendZone(player, pod);
            ServerPlayNetworking.send(player, new ToClient.PodReady(pod.cell()));
            PodEvents.fireShown(player, pod);
        }
    }

    /** The chunks of the pod's zone, as the game sends a player a chunk. */
    private void sendZone(final ServerPlayer player, final LivePod pod) {
        for (final HiddenChunkHolder held : pod.zone().heldChunks()) {
            player.connection.send(new ClientboundLevelChunkWithLightPacket(held.getChunk(), getLevel().getLightEngine(), null, null));
        }
    }

    private ToClient.PodShown shown(final LivePod pod) {
        return new ToClient.PodShown(pod.id(), pod.cell(), (int) getLevel().getGameTime(), new Pose(pod.lastPose()), new Pose(pod.pose()),
                new BlockBounds(pod.zone().getBoundingBox()), pod.name());
    }

    /** New pods (their zones the tick after), changed boxes and names, and the poses of the tick, to every player of the level. */
    private void tellClients() {
        for (final LivePod pod : coming) {
            if (pod.isRemoved()) continue;
            for (final ServerPlayer player : getLevel().players()) sendZone(player, pod);
            sendAll(new ToClient.PodReady(pod.cell()));
        }
        coming.clear();
        final List<ToClient.Moved> moved = new ArrayList<>();
        for (final LivePod pod : allPods()) {
            final Told before = told.get(pod.id());
            final BlockBounds blocks = new BlockBounds(pod.zone().getBoundingBox());
            boolean moving = false;
            if (before == null) {
                sendAll(shown(pod));
                coming.add(pod);
                final UUID parent = pod.splits().takeParent();
                // a parent the clients were already told is gone leaves the piece a new pod of its own
                if (parent != null && told.containsKey(parent)) sendAll(new ToClient.PodSplit(pod.id(), parent, new Pose(pod.splits().inParent())));
                for (final ServerPlayer player : getLevel().players()) PodEvents.fireShown(player, pod);
            } else {
                if (!before.blocks.equals(blocks)) sendAll(new ToClient.PodResized(pod.cell(), blocks));
                if (pod.name() != null && !pod.name().equals(before.name)) sendAll(new ToClient.PodRenamed(pod.id(), pod.name()));
                moving = !samePose(before.pose, pod.pose());
                if (moving) moved.add(new ToClient.Moved(pod.cell(), new Pose(pod.pose())));
                else if (before.moving) sendAll(new ToClient.PodStopped(pod.cell()));
            }
            told.put(pod.id(), new Told(blocks, new Pose(pod.pose()), moving, pod.name()));
        }
        final long now = System.nanoTime();
        sendAll(new ToClient.Poses((int) getLevel().getGameTime(), (now - lastPosesAt) / 1_000_000, physics.isStill(), moved));
        lastPosesAt = now;
    }

    private static boolean samePose(final Pose a, final Pose b) {
        return a.position().equals(b.position()) && a.rotation().equals(b.rotation()) && a.pivot().equals(b.pivot());
    }

    private void sendAll(final ToClient message) {
        for (final ServerPlayer player : getLevel().players()) ServerPlayNetworking.send(player, message);
    }
}
