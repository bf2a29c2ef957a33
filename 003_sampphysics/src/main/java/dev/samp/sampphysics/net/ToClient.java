package dev.samp.sampphysics.net;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What the server tells a client of the pods. Pods are named by their grid cell, packed like a chunk
 * position, except where an id is needed.
 */
public sealed interface ToClient extends CustomPacketPayload {

    private static <T extends ToClient> Type<T> typeOf(final String name) {
        return new Type<>(Engine.idOf(name));
    }

    /** The server's block data files, by name. */
    record PhysicsData(Map<String, String> files) implements ToClient {
        static final Type<PhysicsData> TYPE = typeOf("physics_data");

        @Override public Type<PhysicsData> type() { return TYPE; }
    }

    /** The server's values for the world. */
    record WorldValues(CompoundTag world) implements ToClient {
        static final Type<WorldValues> TYPE = typeOf("world_values");

        @Override public Type<WorldValues> type() { return TYPE; }
    }

    /** Hold the player at a spot of a pod until the pod is there. */
    record HoldPlayer(UUID pod, Vec3 spot) implements ToClient {
        static final Type<HoldPlayer> TYPE = typeOf("hold_player");

        @Override public Type<HoldPlayer> type() { return TYPE; }
    }

    /** A pod the client gets to see: its poses one tick ago and now, its used box and name. */
    record PodShown(UUID id, long cell, int tick, Pose before, Pose now, BlockBounds blocks, @Nullable String name) implements ToClient {
        static final Type<PodShown> TYPE = typeOf("pod_shown");

        @Override public Type<PodShown> type() { return TYPE; }
    }

    /** Everything of a shown pod has been sent. */
    record PodReady(long cell) implements ToClient {
        static final Type<PodReady> TYPE = typeOf("pod_ready");

        @Override public Type<PodReady> type() { return TYPE; }
    }

    record PodGone(long cell) implements ToClient {
        static final Type<PodGone> TYPE = typeOf("pod_gone");

        @Override public Type<PodGone> type() { return TYPE; }
    }

    /** The pod came to rest: no more poses come until it moves again. */
    record PodStopped(long cell) implements ToClient {
        static final Type<PodStopped> TYPE = typeOf("pod_stopped");

        @Override public Type<PodStopped> type() { return TYPE; }
    }

    record PodResized(long cell, BlockBounds blocks) implements ToClient {
        static final Type<PodResized> TYPE = typeOf("pod_resized");

        @Override public Type<PodResized> type() { return TYPE; }
    }

    record PodRenamed(UUID id, String name) implements ToClient {
        static final Type<PodRenamed> TYPE = typeOf("pod_renamed");

        @Override public Type<PodRenamed> type() { return TYPE; }
    }

    /** A pod was made from blocks of another, at a pose in the other's zone. */
    record PodSplit(UUID piece, UUID parent, Pose inParent) implements ToClient {
        static final Type<PodSplit> TYPE = typeOf("pod_split");

        @Override public Type<PodSplit> type() { return TYPE; }
    }

    /** One pod's pose in a {@link Poses} message. */
    record Moved(long cell, Pose pose) {
    }

    /** The poses of the pods that moved in a server tick; sent every tick. */
    record Poses(int tick, long sinceLastMs, boolean still, List<Moved> moved) implements ToClient {
        static final Type<Poses> TYPE = typeOf("poses");

        @Override public Type<Poses> type() { return TYPE; }
    }
}
