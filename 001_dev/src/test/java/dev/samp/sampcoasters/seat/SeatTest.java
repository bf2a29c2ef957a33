package dev.samp.sampcoasters.seat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.content.contraptions.actors.seat.SeatEntity;
import dev.samp.sampcoasters.track.cart.CartTestBase;
import dev.samp.sampcoasters.track.cart.CoasterCartTrackSnap;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import java.util.regex.Matcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Coaster seats on carts: sitting, the restraint, the train lock, facing and dye. */
class SeatTest extends CartTestBase {
    /** The zone cell above the cart's own block, where a seat put on top of it goes. */
    static BlockPos seatOn(ServerPod cart) {
        return CoasterCartTrackSnap.representativeBearingZonePos(cart).above();
    }

    static BlockState seat(ServerPod cart) {
        return level().getBlockState(seatOn(cart));
    }

    static void sit(ServerPod cart) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(cell(cart).above(), "up");
    }

    @Test
    void aPlayerSitsInALapBarSeatOnACartAndMovesItsBarByHand() {
        track(new BlockPos(0, 63, 2), new BlockPos(0, 63, 8));
        ServerPod cart = placeCart(new BlockPos(0, 63, 2));
        hold(SampSeats.LAP_BAR_SEAT_ITEM.get(), 1);
        use(cell(cart), "up");
        assertSame(SampSeats.LAP_BAR_SEAT.get(), seat(cart).getBlock());
        assertEquals(CoasterSeatBlock.OPEN, seat(cart).getValue(CoasterSeatBlock.RESTRAINT));
        game.tick(2);
        sit(cart);
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        assertSame(cart, Pods.at(game.player.getVehicle()));
        // the seat lives in the cart's zone, the rider shows in the world at the cart
        Matcher nearest = Pattern.compile("\\((\\d+\\.\\d) blocks away\\)").matcher(run("/sampcoasters carts"));
        assertTrue(nearest.find() && Double.parseDouble(nearest.group(1)) < 2, nearest::toString);
        // the rider's own click closes the bar (to 4, not locked) and the next one opens it
        sit(cart);
        game.tick(20);
        assertEquals(CoasterSeatBlock.CLOSED, seat(cart).getValue(CoasterSeatBlock.RESTRAINT));
        sit(cart);
        game.tick(20);
        assertEquals(CoasterSeatBlock.OPEN, seat(cart).getValue(CoasterSeatBlock.RESTRAINT));
        // closed again, then left (sneaking): the bar opens for the next rider
        sit(cart);
        game.tick(20);
        run("key sneak down");
        game.tick(3);
        run("key sneak up");
        game.tick(20);
        assertEquals(CoasterSeatBlock.OPEN, seat(cart).getValue(CoasterSeatBlock.RESTRAINT));
        sit(cart);
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        game.player.stopRiding();
    }

    @Test
    void aMovingTrainLocksItsBarsOnTheRider() {
        track(new BlockPos(20, 68, 2), new BlockPos(20, 63, 16));
        ServerPod cart = placeCart(new BlockPos(20, 68, 2));
        // written through the pod's own blocks, so the zone counts it (a player's placement is not seen by the zone here)
        cart.zone().localBlocks().setBlock(seatOn(cart).subtract(cart.zone().center()),
            SampSeats.HARNESS_SEAT.get().defaultBlockState(), Block.UPDATE_ALL);
        game.tick(2);
        sit(cart);
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        game.tick(30);
        assertEquals(CoasterSeatBlock.LOCKED, seat(cart).getValue(CoasterSeatBlock.RESTRAINT));
        assertTrue(SampSeats.isHeldByRestraint(game.player));
        // got out of the locked seat during a tick (as a teleport would take it out): put back into it at the tick's end
        Identifier early = Identifier.fromNamespaceAndPath("sampcoasters", "test_early");
        ServerTickEvents.END_SERVER_TICK.addPhaseOrdering(early, Event.DEFAULT_PHASE);
        boolean[] leave = {true};
        ServerTickEvents.END_SERVER_TICK.register(early, server -> {
            if (leave[0]) game.player.stopRiding();
            leave[0] = false;
        });
        game.tick(1);
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        // a held rider cannot pearl out of the seat, nor use an entity (one by the cart, where the rider shows)
        level().addFreshEntity(new SeatEntity(level(), cell(cart).above(2)));
        hold(Items.ENDER_PEARL, 4);
        String pearl = run("useitem"), entity = run("useentity " + xyz(cell(cart)));
        game.tick(5);
        Entity vehicle = game.player.getVehicle();
        game.player.stopRiding();
        assertTrue(pearl.contains("Use item: FAIL") && pearl.contains("Please remain seated"), pearl);
        assertEquals(4, game.player.getMainHandItem().getCount());
        assertTrue(entity.contains(": FAIL"), entity);
        assertInstanceOf(SeatEntity.class, vehicle);
    }

    @Test
    void aRiderHeldByALockedLapBarStaysSeatedWhenSneaking() {
        track(new BlockPos(60, 68, 2), new BlockPos(60, 63, 16));
        ServerPod cart = placeCart(new BlockPos(60, 68, 2));
        hold(SampSeats.LAP_BAR_SEAT_ITEM.get(), 1);
        use(cell(cart), "up");
        sit(cart);
        assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        game.tick(30);
        run("key sneak down");
        try {
            game.tick(5);
            assertInstanceOf(SeatEntity.class, game.player.getVehicle());
        } finally {
            run("key sneak up");
            game.player.stopRiding();
        }
    }

    @Test
    void dyeRecolorsAndTheFacingPayloadTurnsAnOpenSeat() {
        track(new BlockPos(40, 63, 2), new BlockPos(40, 63, 8));
        ServerPod cart = placeCart(new BlockPos(40, 63, 2));
        hold(SampSeats.HARNESS_SEAT_ITEM.get(), 1);
        use(cell(cart), "up");
        game.tick(2);
        hold(Items.RED_DYE, 1);
        use(cell(cart).above(), "up");
        assertEquals(DyeColor.RED, seat(cart).getValue(CoasterSeatBlock.COLOR));
        // the middle click picks a seat of that colour
        run("pick " + xyz(cell(cart).above()));
        assertSame(SampSeats.HARNESS_SEAT_ITEM.get(), game.player.getMainHandItem().getItem());
        assertEquals("red", game.player.getMainHandItem().get(DataComponents.BLOCK_STATE).properties().get("color"));
        Direction turned = seat(cart).getValue(CoasterSeatBlock.FACING).getClockWise();
        PacketSend.sendToServer(new SeatFacingPayload(seatOn(cart), turned));
        game.tick(3);
        assertEquals(turned, seat(cart).getValue(CoasterSeatBlock.FACING));
    }
}
