package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The library's payloads give the client its copy of each pod, with its blocks, whose drawn pose replays the server's. */
class PodSyncTest extends PodTestBase {
    private static Vec3 center(Pod pod, boolean drawn) {
        Vec3 c = Vec3.atCenterOf(pod.zone().center());
        return drawn ? ((ClientPod) pod).renderedPose(1).toWorld(c) : pod.pose().toWorld(c);
    }

    @Test
    void clientPodFollowsServerPod() {
        track(new BlockPos(0, 67, 2), new BlockPos(0, 63, 14));
        cartOn(new BlockPos(0, 67, 2));
        game.tick(2);
        Pod server = Pods.in(level()).all().iterator().next();
        Pod client = Pods.in(Minecraft.getInstance().level).all().iterator().next();
        assertEquals(server.id(), client.id());
        assertEquals(server.zone().center(), client.zone().center());
        // the client's pod holds the zone chunks the server sent, with the pod's blocks in them
        assertNotNull(client.zone().chunkAt(new ChunkPos(client.zone().center().getX() >> 4, client.zone().center().getZ() >> 4)));
        server.zone().forEachUsedSpot(at -> assertEquals(level().getBlockState(at), Minecraft.getInstance().level.getBlockState(at), at::toString));

        Vec3 start = center(client, true);
        game.tick(20);
        Vec3 now = center(client, true), truth = center(server, false);
        assertTrue(now.z > start.z + 1, "the drawn cart rolls on: " + start + " -> " + now);
        assertTrue(now.distanceTo(truth) < 1, "drawn " + now + ", server " + truth);

        // Through a portal and back, the new client level is given the pods again.
        run("dimension minecraft:the_nether");
        run("dimension minecraft:overworld");
        game.tick(1);
        assertEquals(server.id(), Pods.in(Minecraft.getInstance().level).all().iterator().next().id());
    }
}
