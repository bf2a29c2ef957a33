/*
 * Drives pods through a server started in a temporary world folder. The first test builds a pod
 * from three stone blocks, finds it by position, id, overlap and carried player, then starts the
 * world again from the same folder to check that the pod, its blocks and its mod data come back,
 * counts step events over two ticks and removes it. The second starts and stops a world over an
 * unreadable pods file, and the third lines up a hinge whose axles are crossed.
 */
package dev.samp.sampphysics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;
import dev.samp.sampphysics.physics.links.LinkRecipe;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Pods assembled from blocks, found, saved and loaded with the world, and stepped every tick. */
class PodsTest {
    @TempDir
    Path dir;

    /** Block states of the pod's used box that are not air, as the level holds them. */
    private static List<BlockState> blocks(ServerPod pod) {
        // Spots are visited in the zone's own order, so the list keeps that order and holds only
        // the non-air states inside the used box.
        List<BlockState> found = new ArrayList<>();
        pod.zone().forEachUsedSpot(at -> {
            BlockState state = pod.getLevel().getBlockState(at);
            if (!state.isAir()) found.add(state);
        });
        return found;
    }

    @Test
    void assembledPodIsFoundKeptSteppedAndRemoved() {
        Launcher game = Launcher.start(dir.resolve("world"));
        ServerLevel level = game.server.overworld();
        List<BlockPos> at = List.of(new BlockPos(0, 63, 0), new BlockPos(1, 63, 0), new BlockPos(1, 64, 0));
        // Flag 3 sends the change to neighbours and to clients.
        for (BlockPos p : at) level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        // The last argument is the smallest box around the three positions: x 0 to 1, y 63 to 64,
        // z 0.
        ServerPod pod = Pods.assemble(level, at.get(0), at, BoundingBox.encapsulatingPositions(at).orElseThrow());
        UUID id = pod.id();
        for (BlockPos p : at) assertTrue(level.getBlockState(p).isAir(), "moved out of the world at " + p);
        assertEquals(3, blocks(pod).size());
        BoundingBox used = pod.zone().usedBlocks();
        assertSame(pod, Pods.at(level, new BlockPos(used.minX(), used.minY(), used.minZ())));
        assertSame(pod, Pods.in(level).byId(id));
        assertNull(Pods.at(level, at.get(0)));
        // The world place the blocks came from is covered by the pod, and a player standing there is carried.
        assertTrue(Pods.overlapping(level, new AABB(at.get(0))).contains(pod));
        // At y 65 the player stands on top of the block that was at (1, 64, 0).
        game.player.setPos(1.5, 65, 0.5);
        assertSame(pod, Pods.carrying(game.player));
        CompoundTag data = new CompoundTag();
        data.putString("train", "t1");
        pod.setModData(data);
        // Stopping saves the world; the second start reads it back from the same folder.
        game.stop();

        List<UUID> added = new ArrayList<>();
        // The listener is registered before the second start so the pod added while loading is
        // recorded; exactly one add, carrying the saved id, is expected.
        PodEvents.onAdded(p -> added.add(p.id()));
        game = Launcher.start(dir.resolve("world"));
        level = game.server.overworld();
        ServerPod back = Pods.in(level).byId(id);
        assertNotNull(back, "the pod comes back with its world");
        assertEquals(List.of(id), added);
        assertEquals(data, back.modData());
        assertEquals(List.of(Blocks.STONE.defaultBlockState(), Blocks.STONE.defaultBlockState(), Blocks.STONE.defaultBlockState()), blocks(back));
        assertTrue(Pods.overlapping(level, new AABB(at.get(0))).contains(back), "back where it stood");
        used = back.zone().usedBlocks();
        // This is the opposite corner of the used box from the one checked before the restart, now
        // asked of the reloaded pod.
        assertSame(back, Pods.at(level, new BlockPos(used.maxX(), used.maxY(), used.maxZ())));

        List<String> steps = new ArrayList<>();
        Solver solver = Pods.in(level).solver();
        PodEvents.beforeStep((s, dt) -> { if (s == solver) steps.add("before " + dt); });
        PodEvents.afterStep((s, dt) -> { if (s == solver) steps.add("after " + dt); });
        List<String> removed = new ArrayList<>();
        PodEvents.onRemoved((p, kind) -> removed.add(p.id() + " " + kind));
        game.run("tick 2");
        // A tick is 1/20 of a second, so each of the two ticks gives one before and one after
        // event with dt 0.05.
        assertEquals(List.of("before 0.05", "after 0.05", "before 0.05", "after 0.05"), steps);

        back.remove();
        assertEquals(List.of(id + " REMOVED"), removed);
        assertNull(Pods.in(level).byId(id));
        assertNull(Pods.at(level, new BlockPos(used.maxX(), used.maxY(), used.maxZ())));
        assertTrue(level.getBlockState(new BlockPos(used.maxX(), used.maxY(), used.maxZ())).isAir());
        game.stop();
    }

    @Test
    void unreadablePodsFileIsKeptAsItIs() throws Exception {
        Path file = dir.resolve("world/sampphysics/pods.dat");
        Files.createDirectories(file.getParent());
        // Five bytes that do not form a readable pods file; a start and a stop must leave them
        // exactly as they are instead of replacing them.
        byte[] broken = {1, 2, 3, 4, 5};
        Files.write(file, broken);
        Launcher.start(dir.resolve("world")).stop();
        assertArrayEquals(broken, Files.readAllBytes(file));
    }

    @Test
    void hingeWithCrossedAxlesIsLinedUp() {
        // The last two vectors are the x and y unit axes, which are at right angles to each other.
        LinkRecipe hinge = LinkRecipe.hinge(null, UUID.randomUUID(), new Vector3d(), new Vector3d(), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0));
        hinge.lineUp(new Quaterniond(), new Quaterniond());
        assertTrue(hinge.isTwisted());
        // After lining up with two identity rotations, frame 1 turns the x axis onto the y axis,
        // within 1e-9.
        assertTrue(hinge.frame(1).transform(new Vector3d(1, 0, 0)).distance(0, 1, 0) < 1e-9);
    }
}
