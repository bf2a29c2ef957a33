package dev.samp.sampcoasters;

import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** One fresh world per test class, with pods made from placed blocks as the mod's own code makes them. */
public abstract class PodTestBase {
    @TempDir
    protected static Path dir;
    protected static Launcher game;

    @BeforeAll
    static void open() {
        game = Launcher.start(dir.resolve("world"));
    }

    @AfterAll
    static void close() {
        game.stop();
    }

    protected static void restart() {
        game.stop();
        game = Launcher.start(dir.resolve("world"));
    }

    protected static ServerLevel level() {
        return game.player.level();
    }

    protected static String run(String line) {
        return game.run(line);
    }

    protected static String xyz(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    /**
     * The blocks at the world positions (spruce planks where there are none) assembled into a pod that stays where
     * they stood; a few ticks later the client has it too.
     */
    protected static ServerPod pod(BlockPos... blocks) {
        for (BlockPos p : blocks) if (level().getBlockState(p).isAir()) level().setBlock(p, Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
        ServerPod pod = Pods.assemble(level(), blocks[0], List.of(blocks), BoundingBox.encapsulatingPositions(List.of(blocks)).orElseThrow());
        game.tick(3);
        return pod;
    }

    /** Where the middle of the pod's zone-centre block shows in the world. */
    protected static Vec3 shown(Pod pod) {
        Vector3d c = pod.pose().toWorld(new Vector3d(pod.zone().center().getX() + 0.5, pod.zone().center().getY() + 0.5,
            pod.zone().center().getZ() + 0.5), new Vector3d());
        return new Vec3(c.x, c.y, c.z);
    }

    /** Whether the player has the mod's advancement. */
    protected static boolean done(String advancement) {
        Identifier id = Identifier.fromNamespaceAndPath("sampcoasters", advancement);
        return game.server.getAdvancements().getAllAdvancements().stream()
            .anyMatch(a -> a.id().equals(id) && game.player.getAdvancements().isDone(a));
    }
}
