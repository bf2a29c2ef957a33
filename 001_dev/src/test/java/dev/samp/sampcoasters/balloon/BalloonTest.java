package dev.samp.sampcoasters.balloon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.pod.LivePod;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class BalloonTest extends PodTestBase {
    /** Right-clicks the host's first block with a balloon, as a player does; returns the balloon made. */
    static ServerPod attach(ServerPod host, BlockPos shown) {
        run("give sampcoasters:red_balloon");
        use(shown);
        run("tick 10"); // the client waits 10 ticks before another use of its key
        return balloonOn(host);
    }

    static ServerPod balloonOn(ServerPod host) {
        for (var pod : Pods.in(level()).all()) {
            if (pod instanceof ServerPod b && !b.isRemoved() && BalloonResolve.isBalloonPod(b)
                && b.zone().localBlocks().getBlockEntity(BlockPos.ZERO) instanceof BalloonBlockEntity be
                && be.hostPodId().equals(host.id())) return b;
        }
        return null;
    }

    @Test
    void attachShowsInBlockAndPopsOnAttack() {
        ServerPod host = pod(new BlockPos(2, 64, 2), new BlockPos(3, 64, 2));
        ServerPod balloon = attach(host, new BlockPos(2, 64, 2));
        assertNotNull(balloon);
        assertTrue(game.player.getMainHandItem().isEmpty());
        assertTrue(done("balloon_attached"));
        // It floats with its string 2.5 blocks over the top of the host block, and shows there.
        Vec3 shown = shown(balloon);
        assertEquals(67.5, shown.y - 0.4375, 0.01);
        String at = xyz(BlockPos.containing(shown));
        String block = run("block " + at);
        assertTrue(block.contains("Shown there by a pod") && block.contains("sampcoasters:red_balloon") && block.contains(host.id().toString()), block);

        run("attack " + at);
        run("tick 5");
        assertTrue(balloon.isRemoved());
        assertFalse(run("block " + at).contains("red_balloon"));
    }

    /** The velocity changes one server tick asks of the physics, per pod (as each pod's motion in the scene gets them). */
    static Map<UUID, Vector3d> step(ServerPod... pods) throws ReflectiveOperationException {
        Map<UUID, Vector3d> pushed = new HashMap<>();
        Field motion = LivePod.class.getDeclaredField("motion");
        motion.setAccessible(true);
        for (ServerPod pod : pods) {
            Motion real = ((LivePod) pod).motion();
            motion.set(pod, Proxy.newProxyInstance(Motion.class.getClassLoader(), new Class<?>[] {Motion.class}, (p, m, args) -> {
                if (m.getName().equals("addVelocity")) pushed.computeIfAbsent(pod.id(), id -> new Vector3d()).add((Vector3dc) args[0]);
                return m.invoke(real, args);
            }));
        }
        run("tick 1");
        for (ServerPod pod : pods) motion.set(pod, null); // made again from the scene when next asked for
        return pushed;
    }

    @Test
    void tetherLiftsAndPullsBackInBeforeStep() throws ReflectiveOperationException {
        level().setBlock(new BlockPos(-6, 62, 2), Blocks.STONE.defaultBlockState(), 3);
        ServerPod host = pod(new BlockPos(-6, 64, 2));
        ServerPod balloon = attach(host, new BlockPos(-6, 64, 2));
        Map<UUID, Vector3d> pushed = step(balloon, host);
        assertTrue(pushed.get(balloon.id()).y > 0, "lift on the balloon");
        assertTrue(pushed.get(host.id()).y > 0, "the host near the ground is carried");

        // Blown 6 blocks east, past the 4-block string: pulled back west, the host pulled east.
        PoseCopy pose = new PoseCopy().set(balloon.pose());
        pose.position().add(6, 0, 0);
        balloon.setPose(pose);
        pushed = step(balloon, host);
        assertTrue(pushed.get(balloon.id()).x < 0 && pushed.get(host.id()).x > 0, pushed.toString());
    }

    @Test
    void popsOnArrowHostBreakAndCartRemoval() {
        ServerPod host = pod(new BlockPos(-2, 64, 5));
        ServerPod balloon = attach(host, new BlockPos(-2, 64, 5));
        // An arrow shot at it pops it as it strikes (hooks/attached/BalloonArrowPop) and is used up.
        Vec3 at = shown(balloon);
        run("shoot " + at.x + " " + at.y + " " + at.z);
        run("tick 5");
        assertTrue(balloon.isRemoved());
        assertTrue(done("balloon_popped"));
        assertFalse(level().getEntitiesOfClass(Arrow.class, new AABB(at, at).inflate(8)).iterator().hasNext());

        // Breaking the host block pops the balloon on it.
        balloon = attach(host, new BlockPos(-2, 64, 5));
        assertEquals("Broken\n", run("break " + xyz(host.zone().center())));
        assertTrue(balloon.isRemoved());

        // Removing a cart (left click on its cart block) pops every balloon on it.
        level().setBlock(new BlockPos(2, 64, -3), SampCoastersBlocks.COASTER_CART_BLOCK.get().defaultBlockState(), 3);
        ServerPod cart = pod(new BlockPos(2, 64, -3), new BlockPos(3, 64, -3));
        balloon = attach(cart, new BlockPos(3, 64, -3));
        assertNotNull(balloon);
        run("attack 2 64 -3");
        run("tick 5");
        assertTrue(cart.isRemoved() && balloon.isRemoved());
    }

    @Test
    void dyeRecoloursAndWrenchPicksUp() {
        ServerPod host = pod(new BlockPos(-5, 64, -5));
        ServerPod balloon = attach(host, new BlockPos(-5, 64, -5));
        String at = xyz(BlockPos.containing(shown(balloon)));
        BalloonBlockEntity be = (BalloonBlockEntity) balloon.zone().localBlocks().getBlockEntity(BlockPos.ZERO);
        run("give minecraft:blue_dye");
        run("use " + at + " up");
        run("tick 10");
        assertNotEquals(BalloonBlockEntity.DEFAULT_COLOR, be.color());
        assertTrue(game.player.getMainHandItem().isEmpty(), "the dye is used");

        run("give create:wrench");
        run("key sneak down");
        run("tick 2"); // read by the client's next tick, which tells the server
        run("use " + at + " up");
        run("key sneak up");
        assertTrue(balloon.isRemoved());
        assertTrue(game.player.getInventory().findSlotMatchingItem(new ItemStack(SampCoasters.RED_BALLOON.get())) >= 0);
    }

    @Test
    void splitHostKeepsBalloonAndReloadSnapsItBack() {
        ServerPod host = pod(new BlockPos(6, 64, 6), new BlockPos(7, 64, 6));
        ServerPod balloon = attach(host, new BlockPos(7, 64, 6));
        // The host block with the balloon breaks off into a pod of its own: the balloon goes with it.
        BlockPos cell = host.zone().center().relative(Direction.EAST);
        ServerPod piece = Pods.assemble(level(), cell, List.of(cell), BoundingBox.encapsulatingPositions(List.of(cell)).orElseThrow());
        assertNull(balloonOn(host));
        assertEquals(balloon, balloonOn(piece));

        // Drifted off, saved, reloaded: the reload puts it back over its host.
        Vec3 nominal = shown(balloon);
        PoseCopy pose = new PoseCopy().set(balloon.pose());
        pose.position().add(3, 1, 0);
        balloon.setPose(pose);
        UUID id = balloon.id();
        restart();
        run("tick 5");
        ServerPod back = BalloonResolve.findBalloonById(level(), id);
        assertNotNull(back);
        assertEquals(0, shown(back).distanceTo(nominal), 0.01);
        assertEquals(id, BalloonHostIndex.get(level()).findByHost(level(), ((BalloonBlockEntity) back.zone().localBlocks()
            .getBlockEntity(BlockPos.ZERO)).hostKey()).id());
    }
}
