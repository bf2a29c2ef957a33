package dev.samp.sampphysics.client;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.ClientPodGrid;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.net.ToClient;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.physics.blocks.BlockData;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.pod.RenderedPod;
import dev.samp.sampphysics.riders.Rider;

import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Receives the server's messages to this client and hands each one to the code that handles it.
 */
public final class ClientInbox {

	/**
	 * Holds only static members and is never instantiated.
	 */
	private ClientInbox() {}

	// Registers a receiver for every kind of message the server may send to the client.
	public static void listen() {
		for (var kind : Wire.TO_CLIENT) listen(kind);
	}

	// The rendered pod at the given cell, or null after logging an error when this client has none there.
	@Nullable
	private static RenderedPod known(ClientPodGrid pods, long cell, String what) {
		var pod = pods.renderedAt(cell);
		if (pod == null) Engine.LOGGER.error("Got pod {} at zone cell {}, {}, which this client does not have", what, ChunkPos.getX(cell), ChunkPos.getZ(cell));
		return pod;
	}

	private static <T extends ToClient> void listen(Wire.Kind<T> kind) {
		// Hands each message over to the client thread, where every handler below expects to be.
		ClientPlayNetworking.registerGlobalReceiver(kind.type(), (message, context) -> context.client().execute(() -> take(message)));
	}

	// Runs on the client thread, see the registrations.
	private static void take(ToClient message) {
		// Physics data, world values and player holds are handled without a pod grid. Every other
		// kind goes through the level's client grid to takeForPods.
		switch (message) {
			case ToClient.PhysicsData data -> BlockData.takeFromServer(data.files());
			case ToClient.WorldValues values -> BlockData.takeWorldFromServer(values.world());
			case ToClient.HoldPlayer hold -> Rider.of(Minecraft.getInstance().player).waitFor(hold.pod(), hold.spot());
			default -> {
				var level = Minecraft.getInstance().level;
				// A message that arrives while the current level has no client pod grid is logged
				// and dropped.
				var pods = PodGrid.forLevel(level) instanceof ClientPodGrid active ? active : null;
				if (pods == null) {
					Engine.LOGGER.error("Got {} for a level without pods", message.type().id().getPath());
					return;
				}
				takeForPods(pods, message);
			}
		}
	}

	// Every message that needs the level's pod grid.
	private static void takeForPods(ClientPodGrid pods, ToClient message) {
		switch (message) {
			// A new pod: add it at its cell and fill it in.
			case ToClient.PodShown shown -> {
				// The cast holds because ClientPodGrid.make only builds RenderedPod. The pod is
				// placed at its earlier pose and then gets both poses in arrive.
				var pod = (RenderedPod) pods.addPodAt(shown.id(), ChunkPos.getX(shown.cell()), ChunkPos.getZ(shown.cell()), new Pose(shown.before()));
				pod.arrive(pods.clock(), shown.tick(), shown.before(), shown.now(), shown.blocks(), shown.name());
			}
			case ToClient.PodReady ready -> {
				var pod = known(pods, ready.cell(), "ready");
				if (pod != null) pod.complete();
			}
			case ToClient.PodGone gone -> {
				var pod = known(pods, gone.cell(), "gone");
				if (pod != null) pods.removePod(pod, RemovalKind.REMOVED);
			}
			case ToClient.PodStopped stopped -> {
				var pod = known(pods, stopped.cell(), "stopped");
				if (pod != null) pod.stopFromServer();
			}
			// Takes the new bounds and only reacts when they differ from the old ones.
			case ToClient.PodResized resized -> {
				var pod = known(pods, resized.cell(), "resized");
				if (pod != null) {
					// The old bounds must be copied before setBounds. Read afterwards, they would
					// always equal the new ones, and zoneResized would never run.
					var before = new BlockBounds(pod.zone().getBoundingBox());
					pod.zone().setBounds(resized.blocks());
					if (!Objects.equals(before, resized.blocks())) pod.zoneResized();
				}
			}
			case ToClient.PodRenamed renamed -> {
				// Rename and split messages carry pod ids rather than cells, so they look pods up
				// with owningPod.
				var pod = pods.owningPod(renamed.id());
				if (pod == null) {
					Engine.LOGGER.error("Got a name for pod {}, which this client does not have", renamed.id());
					return;
				}
				pod.rename(renamed.name());
			}
			// A piece broke off a parent pod; both have to be known here.
			case ToClient.PodSplit split -> {
				var piece = pods.owningPod(split.piece());
				var parent = pods.owningPod(split.parent());
				// The instanceof checks also reject null, so a missing piece or parent only logs
				// an error.
				if (piece instanceof RenderedPod child && parent instanceof RenderedPod origin) child.splitFrom(pods.clock(), origin, split.inParent());
				else Engine.LOGGER.error("Got a split of pod {} from {}, this client lacks one of them", split.piece(), split.parent());
			}
			case ToClient.Poses poses -> {
				// The clock hears every poses message, even one with no moved pods. It is updated
				// before any pod takes its report.
				pods.clock().heard(poses.sinceLastMs(), poses.tick(), poses.still());
				for (var moved : poses.moved()) {
					var pod = known(pods, moved.cell(), "moved");
					if (pod != null) pod.takeReport(poses.tick(), moved.pose());
				}
			}
			// Only reachable for a message kind that has no case here or in take.
			default -> throw new IllegalStateException("not a pod message: " + message);
		}
	}

}
