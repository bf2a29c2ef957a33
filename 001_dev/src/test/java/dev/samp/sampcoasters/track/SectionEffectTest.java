package dev.samp.sampcoasters.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.track.cart.CoasterCarts;
import dev.samp.sampcoasters.track.effector.BobsledBankSync;
import dev.samp.sampcoasters.track.effector.StationBoard;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionPayloads;
import dev.samp.sampcoasters.track.effector.section.SectionSettings;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The effector drive as the physics step calls it for a cart on the track. */
class SectionEffectTest extends TrackTestBase {
    static ServerPod cart;

    static BlockPos at(int z) {
        return new BlockPos(0, 63, z);
    }

    /** A straight from z 2 to 82 with one section per 10-block leg, and a cart put on it. */
    @BeforeAll
    static void layOut() {
        for (int z = 2; z <= 82; z += 10) place(at(z));
        join(at(2), at(12), at(22), at(32), at(42), at(52), at(62), at(72), at(82));
        Item[] legs = {SampCoasters.TRACK_BOOSTER.get(), SampCoasters.TRACK_BRAKE.get(), SampCoasters.LAUNCH_COIL.get(),
            SampCoasters.STATION_CONTROLLER.get(), SampCoasters.TRACK_REVERSER.get(), SampCoasters.GLIDE_WAX.get(),
            SampCoasters.SPLASH_DRIVE.get()};
        for (int i = 0; i < legs.length; i++) section(legs[i], at(2 + 10 * i), at(12 + 10 * i));
        section(SampCoasters.TRACK_SENSOR.get(), at(52), at(62));
        section(SampCoasters.RAINBOW_EMITTER.get(), at(72), at(82));
        hold(SampCoasters.COASTER_CART.get(), 1);
        use(at(2));
        cart = CoasterCarts.loadedIn(level()).getFirst();
    }

    /** One drive step of the cart on the straight at z, moving along +z; its speed along z after. */
    static double drive(double z, double speed) {
        CoasterPathEdge edge = edges().stream().filter(e -> e.from().getX() == 0
            && Math.min(e.from().getZ(), e.to().getZ()) <= z && Math.max(e.from().getZ(), e.to().getZ()) >= z).findFirst().orElseThrow();
        double t = (z - edge.from().getZ()) / (edge.to().getZ() - edge.from().getZ());
        return drive(cart, edge, t, speed * Math.signum(edge.to().getZ() - edge.from().getZ())).z;
    }

    /** Server ticks, with the cart standing at z, until the section sets it going. */
    static int ticksHeld(double z) {
        int n = 0;
        while (drive(z, 0) == 0 && n < 100) {
            game.tick(1);
            n++;
        }
        return n;
    }

    static long section(int owner) {
        return anchor(at(owner)).poweredSections().getFirst().id();
    }


    @Test
    void eachSectionDrivesTheCartOnIt() {
        assertEquals(2.8, drive(7, 2), 1e-3);      // boost: +16 b/s² for one 0.05 s step
        assertEquals(0, drive(7, 0), 1e-3);        // a boost needs the cart rolling
        assertEquals(40, drive(7, 45), 1e-3);      // and caps at the maximum speed
        assertEquals(8.8, drive(17, 10), 1e-3);    // brake: -24 b/s²
        assertEquals(0, drive(17, 0.5), 1e-3);     // stops, never reverses
        assertEquals(2.0, drive(27, 0), 1e-3);     // launch: 2.5 x boost from a standstill, toward the section's end
        assertEquals(-12, drive(47, 10), 1e-3);    // reverse: thrown back at 1.2 x
        assertEquals(-12, drive(47, -12), 1e-3);   // not again within its cooldown
        assertEquals(2.15, drive(57, 2), 1e-3);    // glide wax: +3 b/s²
        assertEquals(2.8, drive(67, 2), 1e-3);     // splash drives as a boost
        assertEquals(2, drive(77, 2), 1e-3);       // rainbow: cosmetic
        // sensor: the cart on it pulses the owner anchor's redstone for 3 ticks
        drive(57, 2);
        game.tick(1);
        assertTrue(anchor(at(52)).isSensorEmitting());
        game.tick(4);
        assertFalse(anchor(at(52)).isSensorEmitting());
    }

    @Test
    void stationAndHoldingBrakeHoldTheCartForTheirDwellThenSendItOn() {
        send(new PoweredSectionPayloads.Configure(at(32), section(32), SectionSettings.DISPATCH_TIMER, 1));
        assertEquals(3 - 24 * 1.3 * 0.05, drive(37, 3), 1e-3); // arriving: braked
        assertEquals(20, ticksHeld(37), 1);
        assertEquals(0.8, drive(37, 0), 1e-3);                  // dispatched forward
        assertEquals(StationBoard.State.DEPARTING, anchor(at(32)).stationBoard().state(level().getGameTime()));
        // the brake type the client sets as flag 4 makes a holding brake
        send(new PoweredSectionPayloads.SetFlags(at(12), section(12), SectionSettings.FLAG_HOLD));
        send(new PoweredSectionPayloads.Configure(at(12), section(12), 0, 1));
        assertEquals(10 - 24 * 1.3 * 0.05, drive(17, 10), 1e-3);
        assertEquals(0, drive(17, 1), 1e-3);
        assertEquals(20, ticksHeld(17), 1);
        assertEquals(0.8, drive(17, 0), 1e-3);
    }

    @Test
    void bobsledBanksTheCartThroughATurnAndTellsTheClient() {
        BlockPos o = new BlockPos(20, 63, 0), c = new BlockPos(20, 63, 10), e = new BlockPos(26, 63, 16);
        place(o, c, e);
        join(o, c, e);
        section(SampCoasters.BOBSLED_BANKER.get(), c, e);
        CoasterPathEdge turn = edges().stream().filter(x -> x.from().equals(e) || x.to().equals(e)).findFirst().orElseThrow();
        for (double t = 0.2; t < 0.8; t += 0.1) drive(cart, turn, t, 10);
        game.tick(2);
        assertNotEquals(0, BobsledBankSync.renderBank(cart.id()), 1e-3);
    }
}
