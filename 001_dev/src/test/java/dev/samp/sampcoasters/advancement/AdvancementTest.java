package dev.samp.sampcoasters.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.track.BezierTiltEditPayload;
import dev.samp.sampcoasters.track.TrackTestBase;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The shipped advancements, granted through the sampcoasters:event trigger as the player builds and rides. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdvancementTest extends TrackTestBase {
    /** A lap-bar seat put on the cart and sat in with an empty hand. */
    static void sitIn(ServerPod cart) {
        hold(SampSeats.LAP_BAR_SEAT_ITEM.get(), 1);
        use(cell(cart), "up");
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(cell(cart).above(), "up");
    }

    static CoasterPathEdge edge(BlockPos from, BlockPos to) {
        return edges().stream().filter(e -> e.from().equals(from) && e.to().equals(to) || e.from().equals(to) && e.to().equals(from))
            .findFirst().orElseThrow();
    }

    @Test @Order(1)
    void buildingAndRidingGrantTheirAdvancements() {
        long loaded = game.server.getAdvancements().getAllAdvancements().stream().filter(a -> a.id().getNamespace().equals("sampcoasters")).count();
        assertEquals(30, loaded, "every shipped advancement loads");
        BlockPos a = new BlockPos(0, 63, 2), b = new BlockPos(0, 63, 12);
        place(a, b);
        assertFalse(done("track_connected"));
        join(a, b);
        assertTrue(done("track_connected"));
        section(SampCoasters.TRACK_BOOSTER.get(), a, b);
        assertTrue(done("section_placed"));
        ServerPod cart = placeCart(a);
        run("tick 10");
        hold(SampCoasters.RED_BALLOON.get(), 1);
        use(cell(cart));
        run("tick 10");
        assertTrue(done("balloon_attached"));
        sitIn(cart);
        assertFalse(done("ride_started"));
        run("tick 1");
        assertTrue(done("ride_started"));
        game.player.stopRiding();
        run("tick 20"); // off the seat, back in the world
    }

    @Test @Order(2)
    void levelsAreCrossedKeysMatchedAndSpotsGrantedNearby() {
        BlockPos a = new BlockPos(20, 63, 2), b = new BlockPos(20, 63, 12), c = new BlockPos(20, 63, 22), d = new BlockPos(20, 63, 32);
        place(a, b, c, d);
        join(a, b, c, d);
        // curve_banked from a 45 degree tilt on: about 27 degrees is short of it
        var base = CoasterAnchorpointBlockEntity.worldCenterBase(level(), d);
        assertTrue(send(new BezierTiltEditPayload(d, base.add(1, 2, 0))).contains("Tilt: 26.57°"));
        assertFalse(done("curve_banked"));
        send(new BezierTiltEditPayload(d, base.add(1, 1, 0)));
        assertTrue(done("curve_banked"));

        // powered is keyed to the launch coil: a booster's push does not grant it, the coil's does, to the rider
        section(SampCoasters.TRACK_BOOSTER.get(), a, b);
        section(SampCoasters.LAUNCH_COIL.get(), b, c);
        section(SampCoasters.TRACK_SENSOR.get(), c, d);
        ServerPod cart = placeCart(a);
        sitIn(cart);
        run("tick 1");
        drive(cart, edge(a, b), 0.5, 2);
        run("tick 1");
        assertFalse(done("powered"));
        drive(cart, edge(b, c), 0.5, 0);
        run("tick 1");
        assertTrue(done("powered"));
        // a sensor the cart trips grants sensor_tripped to the players near it, on the next tick
        game.player.stopRiding();
        run("tick 20"); // off the seat, back in the world
        drive(cart, edge(c, d), 0.5, 2);
        assertFalse(done("sensor_tripped"));
        run("tick 1");
        assertTrue(done("sensor_tripped"));
    }
}
