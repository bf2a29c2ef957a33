package dev.samp.sampcoasters.rivet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.track.cart.CartTestBase;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.pod.build.QuarterTurn;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class RivetTest extends PodTestBase {
    static ServerPod rivetOn(BlockPos host) {
        for (Pod pod : Pods.in(level()).all()) {
            if (pod instanceof ServerPod r && !r.isRemoved() && RivetHostKey.isRivetPod(r) && be(r).hostPos().equals(host)) return r;
        }
        return null;
    }

    static RivetBlockEntity be(ServerPod rivet) {
        return (RivetBlockEntity) rivet.zone().localBlocks().getBlockEntity(BlockPos.ZERO);
    }

    /** Where the rivet's outward anchor (the top middle of its cell) is in the world. */
    static Vec3 anchor(ServerPod rivet) {
        BlockPos c = rivet.zone().center();
        Vector3d a = rivet.pose().toWorld(new Vector3d(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5), new Vector3d());
        return new Vec3(a.x, a.y, a.z);
    }

    static int rivetDrops(BlockPos near) {
        return level().getEntitiesOfClass(ItemEntity.class, new AABB(near).inflate(3)).stream()
            .filter(e -> e.getItem().is(SampCoasters.RIVET.get())).mapToInt(e -> e.getItem().getCount()).sum();
    }

    /** What the server does with a player's click on the top face of the block, once its ray has hit it. */
    static ServerPod place(BlockPos host) {
        return RivetSpawner.tryPlace(level(), RivetPlacement.resolve(new BlockHitResult(Vec3.atCenterOf(host).add(0, 0.5, 0), Direction.UP, host, false), false));
    }

    @Test
    void placedOnABlockSitsOnItsFace() {
        BlockPos stone = new BlockPos(2, 63, 1);
        level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        run("give sampcoasters:rivet 2");
        use(stone);
        run("tick 5");
        ServerPod rivet = rivetOn(stone);
        assertNotNull(rivet);
        assertTrue(Pods.overlapping(level(), new AABB(stone)).contains(rivet), "the rivet shows on the stone");
        assertNull(be(rivet).hostKey().hostPodId(), "hosted by the world");
        assertEquals(Direction.UP, be(rivet).face());
        assertEquals(0, anchor(rivet).distanceTo(new Vec3(2.5, 64, 1.5)), 1e-6);
        assertEquals(1, game.player.getMainHandItem().getCount());
        // One rivet to an anchor, found again by a key a hair off its own.
        assertNull(place(stone));
        assertTrue(RivetHostIndex.get(level()).hasRivetAt(new RivetAnchorKey(RivetHostKey.world(stone), Direction.UP, 0.5 + 1e-9, 1, 0.5)));
    }

    @Test
    void boundToItsHostPodAndDisassembledWhenTheHostBreaks() {
        ServerPod host = pod(new BlockPos(-3, 64, 3), new BlockPos(-3, 64, 5));
        BlockPos a = host.zone().center(), b = a.offset(0, 0, 2);
        ServerPod plain = place(a), built = place(b);
        assertEquals(host.id(), be(plain).hostKey().hostPodId());
        assertEquals(0, anchor(plain).distanceTo(new Vec3(-2.5, 65, 3.5)), 1e-6);

        // The host block broken: the rivet drops.
        assertEquals("Broken\n", run("break " + xyz(a)));
        assertTrue(plain.isRemoved());
        assertEquals(1, rivetDrops(new BlockPos(-3, 65, 3)));

        // A block built onto the other rivet goes off as a pod of its own when that rivet's host breaks.
        built.zone().localBlocks().setBlock(new BlockPos(0, 1, 0), Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            run("break " + xyz(b));
            run("tick 2");
        } finally {
            System.setErr(err);
        }
        assertTrue(built.isRemoved());
        Pod piece = Pods.in(level()).all().stream().filter(p -> !p.isRemoved() && p != host
            && level().getBlockState(p.zone().center()).is(Blocks.SPRUCE_PLANKS)).findFirst().orElseThrow();
        // The client, told the rivet is gone before the piece came, holds the piece as a new pod.
        assertNotNull(Pods.in(Minecraft.getInstance().level).byId(piece.id()));
        assertFalse(log.toString().contains("this client lacks"), log::toString);
    }

    @Test
    void reconciledAfterRestart() {
        ServerPod host = pod(new BlockPos(6, 64, -4), new BlockPos(8, 64, -4));
        BlockPos kept = host.zone().center(), lost = kept.offset(2, 0, 0);
        ServerPod a = place(kept), b = place(lost);
        PoseCopy drift = new PoseCopy().set(a.pose());
        drift.position().add(0, 2, 0);
        a.setPose(drift);
        // The other host block goes without a player breaking it: the rivet on it drops.
        host.zone().localBlocks().setBlock(new BlockPos(2, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(b.isRemoved());
        assertEquals(1, rivetDrops(new BlockPos(8, 65, -4)));
        UUID ida = a.id(), idb = b.id();
        restart();
        run("tick 5");
        ServerPod back = (ServerPod) Pods.in(level()).byId(ida);
        assertEquals(0, anchor(back).distanceTo(new Vec3(6.5, 65, -3.5)), 1e-6);
        assertTrue(Pods.in(level()).byId(idb) == null || Pods.in(level()).byId(idb).isRemoved());
    }

    @Test
    void usedFromTheHandOnACartItLandsOnTheCartAndBreaksFromTheHand() {
        track(new BlockPos(30, 63, 2), new BlockPos(30, 63, 8));
        ServerPod cart = CartTestBase.placeCart(new BlockPos(30, 63, 2));
        run("give sampcoasters:rivet");
        use(CartTestBase.cell(cart), "up");
        run("tick 5");
        ServerPod rivet = null;
        for (Pod pod : Pods.in(level()).all()) {
            if (pod instanceof ServerPod r && !r.isRemoved() && RivetHostKey.isRivetPod(r) && cart.id().equals(be(r).hostKey().hostPodId())) rivet = r;
        }
        assertNotNull(rivet, "the game's pick and the server's ray both met the cart");

        // Broken as a player's client breaks it: the server takes the rivet's zone cell within reach where the cart shows it.
        game.player.setGameMode(GameType.CREATIVE);
        run("tick 1");
        BlockPos cell = rivet.zone().center();
        Minecraft.getInstance().gameMode.startDestroyBlock(cell, Direction.UP);
        run("tick 2");
        assertTrue(rivet.isRemoved());
        game.player.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void aQuarterTurnKeepsAnEdgeAttachmentOnItsFace() {
        // on the east face at its south edge; turned clockwise it is on the south face at the west edge
        RivetPlacement.Attachment turned = RivetPlacement.rotateAttachment(Direction.EAST, new RivetPlacement.Attachment(1, 0.5, 1),
            new QuarterTurn(BlockPos.ZERO, BlockPos.ZERO, 0, Rotation.CLOCKWISE_90, null));
        assertEquals(0, turned.lx(), 1e-4);
        assertEquals(1, turned.lz(), 1e-4);
    }
}
