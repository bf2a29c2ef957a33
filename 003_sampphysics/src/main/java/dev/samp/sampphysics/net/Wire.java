/*
 * Pairs each message the server sends to clients with a stream codec, and registers them all as
 * clientbound play payloads. Each reader must take fields in exactly the order its writer puts
 * them, since nothing on the wire marks a field; ids go as two longs, poses as ten doubles and
 * block bounds as six ints through the shared helpers at the bottom.
 */
package dev.samp.sampphysics.net;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * How the messages to the clients are written.
 */
public final class Wire {
    /** A kind of message: its type and how it is written. */
    public record Kind<T extends ToClient>(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
    }

    /**
     * register walks this list, so a new ToClient record needs its Kind here or it is never
     * registered.
     */
    public static final List<Kind<?>> TO_CLIENT = List.of(
            new Kind<>(ToClient.PhysicsData.TYPE, StreamCodec.of((buf, m) -> {
                // A count, then each name followed by its text as length-prefixed UTF-8 bytes;
                // sending the text as a byte array keeps it clear of writeUtf's string length
                // limit.
                buf.writeVarInt(m.files().size());
                m.files().forEach((name, text) -> buf.writeUtf(name).writeByteArray(text.getBytes(StandardCharsets.UTF_8)));
            }, buf -> {
                final Map<String, String> files = new HashMap<>();
                // Reads back as many pairs as the count says; a name repeated in the data keeps
                // only its last text.
                for (int n = buf.readVarInt(); n > 0; n--) files.put(buf.readUtf(), new String(buf.readByteArray(), StandardCharsets.UTF_8));
                return new ToClient.PhysicsData(files);
            })),
            new Kind<>(ToClient.WorldValues.TYPE, StreamCodec.of((buf, m) -> ByteBufCodecs.COMPOUND_TAG.encode(buf, m.world()),
                    buf -> new ToClient.WorldValues(ByteBufCodecs.COMPOUND_TAG.decode(buf)))),
            new Kind<>(ToClient.HoldPlayer.TYPE, StreamCodec.of((buf, m) -> {
                writeId(buf, m.pod());
                buf.writeDouble(m.spot().x).writeDouble(m.spot().y).writeDouble(m.spot().z);
            }, buf -> new ToClient.HoldPlayer(readId(buf), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())))),
            new Kind<>(ToClient.PodShown.TYPE, StreamCodec.of((buf, m) -> {
                // The reader builds the record from nested reads; Java evaluates arguments left to
                // right, so those reads follow this write order.
                writeId(buf, m.id());
                buf.writeLong(m.cell()).writeInt(m.tick());
                writePose(buf, m.before());
                writePose(buf, m.now());
                writeBounds(buf, m.blocks());
                // A presence flag comes before the name, so a null name costs one byte and the
                // reader knows whether a string follows.
                buf.writeBoolean(m.name() != null);
                if (m.name() != null) buf.writeUtf(m.name());
            }, buf -> new ToClient.PodShown(readId(buf), buf.readLong(), buf.readInt(), readPose(buf), readPose(buf), readBounds(buf),
                    buf.readBoolean() ? buf.readUtf() : null))),
            new Kind<>(ToClient.PodReady.TYPE, StreamCodec.of((buf, m) -> buf.writeLong(m.cell()), buf -> new ToClient.PodReady(buf.readLong()))),
            new Kind<>(ToClient.PodGone.TYPE, StreamCodec.of((buf, m) -> buf.writeLong(m.cell()), buf -> new ToClient.PodGone(buf.readLong()))),
            new Kind<>(ToClient.PodStopped.TYPE, StreamCodec.of((buf, m) -> buf.writeLong(m.cell()), buf -> new ToClient.PodStopped(buf.readLong()))),
            new Kind<>(ToClient.PodResized.TYPE, StreamCodec.of((buf, m) -> {
                buf.writeLong(m.cell());
                writeBounds(buf, m.blocks());
            }, buf -> new ToClient.PodResized(buf.readLong(), readBounds(buf)))),
            new Kind<>(ToClient.PodRenamed.TYPE, StreamCodec.of((buf, m) -> {
                writeId(buf, m.id());
                buf.writeUtf(m.name());
            }, buf -> new ToClient.PodRenamed(readId(buf), buf.readUtf()))),
            new Kind<>(ToClient.PodSplit.TYPE, StreamCodec.of((buf, m) -> {
                writeId(buf, m.piece());
                writeId(buf, m.parent());
                writePose(buf, m.inParent());
            }, buf -> new ToClient.PodSplit(readId(buf), readId(buf), readPose(buf)))),
            new Kind<>(ToClient.Poses.TYPE, StreamCodec.of((buf, m) -> {
                // tick, sinceLastMs and still form a fixed header, then a count and each moved
                // pod's cell and pose.
                buf.writeInt(m.tick()).writeLong(m.sinceLastMs()).writeBoolean(m.still());
                buf.writeVarInt(m.moved().size());
                for (final ToClient.Moved moved : m.moved()) {
                    buf.writeLong(moved.cell());
                    writePose(buf, moved.pose());
                }
            }, buf -> {
                final int tick = buf.readInt();
                final long since = buf.readLong();
                final boolean still = buf.readBoolean();
                final List<ToClient.Moved> moved = new ArrayList<>();
                // A tick with no moved pods still carries its header and a count of zero.
                for (int n = buf.readVarInt(); n > 0; n--) moved.add(new ToClient.Moved(buf.readLong(), readPose(buf)));
                return new ToClient.Poses(tick, since, still, moved);
            })));

    private Wire() {
    }

    /** Makes the messages known to the network. */
    public static void register() {
        for (final Kind<?> kind : TO_CLIENT) register(kind);
    }

    private static <T extends ToClient> void register(final Kind<T> kind) {
        PayloadTypeRegistry.clientboundPlay().register(kind.type(), kind.codec());
    }

    private static void writeId(final ByteBuf buf, final UUID id) {
        // Most significant half first; readId builds the UUID from the two longs in the same
        // order.
        buf.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    private static UUID readId(final ByteBuf buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }

    private static void writePose(final ByteBuf buf, final Pose pose) {
        // Ten doubles: position, the rotation's four components x, y, z, w, then pivot.
        buf.writeDouble(pose.position().x).writeDouble(pose.position().y).writeDouble(pose.position().z);
        buf.writeDouble(pose.rotation().x).writeDouble(pose.rotation().y).writeDouble(pose.rotation().z).writeDouble(pose.rotation().w);
        buf.writeDouble(pose.pivot().x).writeDouble(pose.pivot().y).writeDouble(pose.pivot().z);
    }

    private static Pose readPose(final ByteBuf buf) {
        // A fresh Pose is filled in place through its position, rotation and pivot, in the order
        // writePose put them.
        final Pose pose = new Pose();
        pose.position().set(buf.readDouble(), buf.readDouble(), buf.readDouble());
        pose.rotation().set(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
        pose.pivot().set(buf.readDouble(), buf.readDouble(), buf.readDouble());
        return pose;
    }

    private static void writeBounds(final ByteBuf buf, final BlockBounds b) {
        // Min corner then max corner; readBounds hands the six ints to the constructor in the same
        // order.
        buf.writeInt(b.minX).writeInt(b.minY).writeInt(b.minZ).writeInt(b.maxX).writeInt(b.maxY).writeInt(b.maxZ);
    }

    private static BlockBounds readBounds(final ByteBuf buf) {
        return new BlockBounds(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }
}
