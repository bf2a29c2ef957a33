package dev.samp.sampcoasters;

import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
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
     * The held item used on the cell's face; a player out of reach of a pod shown there first steps up to it (by it, a
     * block higher), as the game's pick sees pods only within reach.
     */
    protected static String use(BlockPos p, String face) {
        if (game.player.getEyePosition().distanceTo(Vec3.atCenterOf(p)) > 4 && !Pods.overlapping(level(), new AABB(p)).isEmpty()) {
            game.player.teleportTo(p.getX() + 0.5, p.getY() + 1, p.getZ() - 1.5);
        }
        return game.run("use " + xyz(p) + " " + face);
    }

    protected static String use(BlockPos p) {
        return use(p, "up");
    }

    protected static void hold(Item item, int count) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
    }

    /** Anchorpoints placed by hand on the up face. */
    protected static void place(BlockPos... anchors) {
        for (BlockPos p : anchors) {
            hold(SampCoasters.COASTER_ANCHORPOINT.get(), 1);
            use(p);
        }
    }

    /** Joins each anchor to the next with coaster track, as a player clicks them. */
    protected static String join(BlockPos... anchors) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < anchors.length; i++) {
            hold(SampCoasters.COASTER_TRACK.get(), 64);
            out.append(use(anchors[i])).append(use(anchors[i + 1]));
            game.tick(1);
        }
        return out.toString();
    }

    /** Two anchorpoints set by hand and joined with coaster track. */
    protected static void track(BlockPos a, BlockPos b) {
        place(a, b);
        join(a, b);
        game.tick(1);
    }

    /** The cart item used on an anchor, as a player does; returns what the click printed. */
    protected static String cartOn(BlockPos anchor) {
        hold(SampCoasters.COASTER_CART.get(), 2);
        return use(anchor);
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
