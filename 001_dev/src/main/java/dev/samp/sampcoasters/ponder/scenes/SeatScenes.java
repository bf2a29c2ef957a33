/*
 * Builds two Ponder tutorial scenes for the coaster seats, each taking a flag that picks the
 * harness or the lap-bar seat. The riding scene clears a seat row, stages the rail run and three
 * turned carts, then shows that row lowered onto the carts, so seats are edited at their source
 * height but drawn at display height. It then plays placement, dyeing, sitting, and restraints
 * locking and releasing. The ceiling scene builds a small gantry, places upright seats on the deck
 * and hanging seats beneath it, then locks restraints on the hanging pair. The seat, seatSource
 * and seatTop helpers keep block edits and overlay targets aligned between the two heights.
 */
package dev.samp.sampcoasters.ponder.scenes;

import com.zurrtum.create.catnip.math.Pointing;
import com.zurrtum.create.client.foundation.ponder.CreateSceneBuilder;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.api.element.WorldSectionElement;
import com.zurrtum.create.client.ponder.api.scene.SceneBuilder;
import com.zurrtum.create.client.ponder.api.scene.SceneBuildingUtil;
import com.zurrtum.create.client.ponder.api.scene.Selection;

import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.ponder.CoasterCartPonderExtras;
import dev.samp.sampcoasters.ponder.CoasterPonderRestore;
import dev.samp.sampcoasters.ponder.elements.CoasterCartExtrasElement;
import dev.samp.sampcoasters.seat.CoasterSeatBlock;
import dev.samp.sampcoasters.seat.SampSeats;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Ponder scenes for the coaster seats. */
public final class SeatScenes {
    /**
     * Holds only static scene builders, so instances are blocked.
     */
    private SeatScenes() {}

    // Rail anchors at both ends of the track run
    private static final BlockPos ANCHOR_LEFT = new BlockPos(3, 0, 7);
    /**
     * Both anchors sit at y0 and z7, so they bound the same x3..11 run that showTrack reveals one
     * layer up.
     */
    private static final BlockPos ANCHOR_RIGHT = new BlockPos(11, 0, 7);

    /**
     * Each cart carries two seats, in columns x-1 and x, so columns 5, 7 and 9 give seat columns 4
     * through 9.
     */
    private static final int[] CARTS = {5, 7, 9};      // x columns
    private static final int SOURCE_Y = 6;              // where seats are built
    /**
     * Used both as the downward shift and as the resulting seat height. That works only because
     * SOURCE_Y is twice this value: 6 - 3 = 3 for seats and 5 - 3 = 2 for carts, so changing one
     * constant alone misaligns the scene.
     */
    private static final int DISPLAY_Y = 3;             // seats are shown here

    /**
     * Indexed by seat number in the dye loop, so it must hold at most six entries, because
     * seatSource(i) reads CARTS[i / 2].
     */
    private static final DyeColor[] COLORS = {
            DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW,
            DyeColor.LIME, DyeColor.LIGHT_BLUE, DyeColor.PURPLE
    };

    private static Block seatBlock(boolean harness) {
        return harness
                ? SampSeats.HARNESS_SEAT.get()
                : SampSeats.LAP_BAR_SEAT.get();
    }

    /**
     * Every seat starts with its restraint open, so the restraint loops always animate from an
     * open state.
     */
    private static BlockState seat(boolean harness, DyeColor color, boolean ceiling, Direction facing) {
        return seatBlock(harness).defaultBlockState()
                .setValue(CoasterSeatBlock.FACING, facing)
                .setValue(CoasterSeatBlock.COLOR, color)
                .setValue(CoasterSeatBlock.CEILING, ceiling)
                .setValue(CoasterSeatBlock.RESTRAINT, CoasterSeatBlock.OPEN);
    }

    // --- stage ------------------------------------------------------

    /** Base plate, the flat rail run and its displayed anchor layer. */
    private static void showTrack(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // The ceiling scene repeats this plate, scale and offset setup so both scenes frame the
        // same way.
        scene.configureBasePlate(0, 0, 15);
        scene.scaleSceneView(0.7f);
        scene.setSceneOffsetY(-1);
        scene.showBasePlate();
        scene.idle(10);
        // Drops in only the single rail row (x3..11, y1, z7) as its own section, separate from the
        // carts and seats.
        scene.world().showIndependentSection(
                util.select().fromTo(3, 1, 7, 11, 1, 7), Direction.DOWN);

        // Hands both rail ends to the shared restraint helper so the anchor layer appears at the
        // ends of the displayed run.
        CoasterPonderRestore.applyDisplayedAnchorLayer(scene, 1, 1, ANCHOR_LEFT, ANCHOR_RIGHT);
        scene.idle(15);
    }

    /** Three carts: shown from their source position (y5), lowered to
     *  display height and turned by 90 degrees. */
    private static void showTrain(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Each cart is shown from its block at y5 as a separate section, so it can be moved and
        // rotated on its own.
        for (int x : CARTS) {
            BlockPos source = new BlockPos(x, SOURCE_Y - 1, 7);   // cart source position
            ElementLink<WorldSectionElement> cart = scene.world().showIndependentSection(
                    util.select().position(source), Direction.DOWN);
            // lower from y5 to y2, below the seats
            scene.world().moveSection(cart, util.vector().of(0, -DISPLAY_Y, 0), 0);
            // Pivots on the cart's own block centre, so the 90-degree turn spins the cart in place
            // instead of swinging it around another point.
            scene.world().configureCenterOfRotation(cart, util.vector().centerOf(source));
            // Zero duration, so the turn is already applied when the cart appears.
            scene.world().rotateSection(cart, 0, 90, 0, 0);
        }
        // The extras use the same 90-degree yaw and the lowered cart height (DISPLAY_Y - 1 = 2),
        // so they line up with the moved and rotated cart sections.
        CoasterCartPonderExtras.show(
                scene,
                CoasterCartExtrasElement.trainCarts(
                        90, new BlockPos(CARTS[0], DISPLAY_Y - 1, 7), new BlockPos(CARTS[1], DISPLAY_Y - 1, 7), new BlockPos(CARTS[2], DISPLAY_Y - 1, 7)),
                Direction.DOWN);
        scene.idle(20);
    }

    // --- shared click geometry --------------------------------------

    /** Seat i sits on cart (i/2), leading (0) / trailing (1) column. */
    private static BlockPos seatSource(int i) {
        // Example: i = 3 gives CARTS[1] - 1 + 1 = 7, so (7, 6, 7). Indices 0..5 map to x 4..9 in
        // order.
        return new BlockPos(CARTS[i / 2] - 1 + (i % 2), SOURCE_Y, 7);
    }

    /** Top face of seat i's column at display height. */
    private static Vec3 seatTop(SceneBuildingUtil util, int i) {
        BlockPos p = seatSource(i);
        // Keeps the source x and z but uses display height, because overlays point at where the
        // seat is drawn. For example, i = 0 points at the top of (4, 3, 7).
        return util.vector().topOf(p.getX(), DISPLAY_Y, p.getZ());
    }

    // --- riding -----------------------------------------------------

    public static void riding(SceneBuilder builder, SceneBuildingUtil util,
                               boolean harness) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(harness ? "ponder_harness_seat" : "ponder_lap_bar_seat", "Riding in Coaster Seats");

        // empty ride frame - seats get built one at a time on camera
        Selection seatRow = util.select().fromTo(3, SOURCE_Y, 6, 11, SOURCE_Y, 8);
        // Clears the whole y6 strip without effects, so the row starts empty and seats appear only
        // when placed on camera.
        scene.world().setBlocks(seatRow, Blocks.AIR.defaultBlockState(), false);

        showTrack(scene, util);
        showTrain(scene, util);

        ItemStack seatItem = new ItemStack(harness ? SampSeats.HARNESS_SEAT_ITEM.get() : SampSeats.LAP_BAR_SEAT_ITEM.get());

        // show the (still empty) seat row, lowered onto the carts
        ElementLink<WorldSectionElement> seats =
                scene.world().showIndependentSectionImmediately(seatRow);
        // An instant shift of -3 means a block set at (x, 6, 7) renders at (x, 3, 7), just above
        // the carts at y2. Later edits still address y6.
        scene.world().moveSection(seats, util.vector().of(0, -DISPLAY_Y, 0), 0);

        // --- build: right-click cycle on the cart top ---
        scene.overlay()
                .showText(80)
                .attachKeyFrame()
                .text("Coaster seats go right on top of a cart, like any other block")
                .placeNearTarget()
                .pointAt(seatTop(util, 0));
        scene.idle(10);

        // Places two seats per cart, left to right, all orange and facing east, with one
        // right-click overlay on each seat's drawn position.
        for (int i = 0; i < 6; i++) {
            scene.overlay()
                    .showControls(seatTop(util, i), Pointing.DOWN, 12)
                    .withItem(seatItem)
                    .rightClick();
            // Edits the source position at y6. The lowered section makes the seat appear on the
            // cart, and the true flag plays the placement effect.
            scene.world().setBlock(seatSource(i), seat(harness, DyeColor.ORANGE, false, Direction.EAST), true);
            scene.idle(12);
        }
        scene.idle(10);
        scene.overlay()
                .showText(70)
                .text("They face toward you when you place them, so stand in front of the ride and look back at it")
                .placeNearTarget()
                .pointAt(seatTop(util, 2));
        scene.idle(80);

        // --- colour: right-click with dye ---
        scene.overlay()
                .showText(70)
                .attachKeyFrame()
                .text("Right-click with any dye to recolour a seat")
                .placeNearTarget()
                .pointAt(seatTop(util, 3));
        scene.idle(15);
        // Gives each of the six seats a different dye, so seat i ends with COLORS[i].
        for (int i = 0; i < COLORS.length; i++) {
            scene.overlay()
                    .showControls(seatTop(util, i), Pointing.DOWN, 10)
                    .withItem(new ItemStack(McCompat.dye(COLORS[i])))
                    .rightClick();
            // Copied into a local so the lambda captures a fixed value for this pass.
            DyeColor color = COLORS[i];
            scene.world().modifyBlock(seatSource(i),
                    s -> s.setValue(CoasterSeatBlock.COLOR, color), true);
            scene.idle(10);
        }
        scene.idle(20);

        // --- sit: empty-hand right-click ---
        scene.overlay()
                .showText(70)
                .attachKeyFrame()
                .text("Right-click a seat with an empty hand to sit down")
                .placeNearTarget()
                .pointAt(seatTop(util, 1));
        // No item is attached, which shows an empty-hand click.
        scene.overlay().showControls(seatTop(util, 1), Pointing.DOWN, 40).rightClick();
        scene.idle(80);

        // --- restraints come down in steps on every seat ---
        scene.overlay()
                .showText(90)
                .attachKeyFrame()
                .text(harness
                        ? "Once the coaster gets moving the harnesses swing down and lock - nobody climbs out mid-ride"
                        : "Once the coaster gets moving the lap bars come down and lock - nobody climbs out mid-ride")
                .placeNearTarget()
                .pointAt(seatTop(util, 2));
        scene.idle(20);
        // Steps all six restraints through values 1 to 5, three ticks apart, so they close
        // together. k is the per-pass copy the lambda needs.
        for (int step = 1; step <= 5; step++) {
            int k = step;
            for (int i = 0; i < 6; i++) {
                scene.world().modifyBlock(seatSource(i),
                        s -> s.setValue(CoasterSeatBlock.RESTRAINT, k), false);
            }
            scene.idle(3);
        }
        for (int i = 0; i < 6; i++) {
            // The success markers use world coordinates, so each seat's y is swapped to DISPLAY_Y
            // to land on the drawn seat instead of the hidden source height.
            scene.effects().indicateSuccess(seatSource(i).atY(DISPLAY_Y));
        }

        scene.idle(70);
        scene.overlay()
                .showText(90)
                .attachKeyFrame()
                .text("A Station Controller won't send the ride off until every rider is locked in")
                .placeNearTarget()
                .pointAt(seatTop(util, 4));
        scene.idle(100);
        scene.overlay()
                .showText(90)
                .attachKeyFrame()
                .text("When the coaster sits still in a station for a second, the restraints pop back open and everyone can hop off")
                .placeNearTarget()
                .pointAt(seatTop(util, 3));
        scene.idle(20);

        // --- everyone releases ---
        for (int step = 4; step >= 0; step--) {
            // Counts 4 down to 0 after the lock ended at 5, reversing the closing animation until
            // every restraint is back at 0.
            int k = step;
            for (int i = 0; i < 6; i++) {
                scene.world().modifyBlock(seatSource(i),
                        s -> s.setValue(CoasterSeatBlock.RESTRAINT, k), false);
            }
            scene.idle(3);
        }
        scene.idle(70);
        // The text is placed independently, not attached to a block, since it describes no seat on
        // screen.
        scene.overlay()
                .showText(80)
                .attachKeyFrame()
                .independent(30)
                .text("If a ride stalls out on the track, restraints let go after a while so nobody gets stuck up there");
        scene.idle(90);
        // Hides only the seat row, leaving the track and carts in view.
        scene.world().hideIndependentSection(seats, Direction.UP);
        scene.idle(15);
    }

    // --- ceiling ----------------------------------------------------

    public static void ceiling(SceneBuilder builder, SceneBuildingUtil util,
                                boolean harness) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(harness ? "ponder_harness_seat_ceiling" : "ponder_lap_bar_seat_ceiling", "Upside-Down Seats");
        scene.configureBasePlate(0, 0, 15);
        scene.scaleSceneView(0.7f);
        scene.setSceneOffsetY(-1);
        scene.showBasePlate();
        scene.idle(10);

        // a little gantry: plank deck held up by two log posts
        Selection frame = util.select().fromTo(4, 1, 6, 10, 7, 8);
        // Empties the box x4..10, y1..7, z6..8 first, so only the posts, deck and placed seats are
        // inside the shown section.
        scene.world().setBlocks(frame, Blocks.AIR.defaultBlockState(), false);
        BlockState post = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
        BlockState deck = Blocks.SPRUCE_PLANKS.defaultBlockState();
        // The two posts stand at x4 and x10 from y1 to y4, holding the deck row at y5 that spans
        // between them.
        scene.world().setBlocks(util.select().fromTo(4, 1, 7, 4, 4, 7), post, false);
        scene.world().setBlocks(util.select().fromTo(10, 1, 7, 10, 4, 7), post, false);
        scene.world().setBlocks(util.select().fromTo(4, 5, 7, 10, 5, 7), deck, false);
        ElementLink<WorldSectionElement> build =
                scene.world().showIndependentSection(frame, Direction.DOWN);
        // Waits for the gantry to drop in before the first overlay.
        scene.idle(20);

        ItemStack seatItem = new ItemStack(harness ? SampSeats.HARNESS_SEAT_ITEM.get() : SampSeats.LAP_BAR_SEAT_ITEM.get());

        // top face of the deck, and its underside from below
        Vec3 deckTop = util.vector().topOf(7, 5, 7);
        // Marks the underside of the deck's middle block, so the second click overlay points at
        // the face that yields a hanging seat.
        Vec3 deckBottom = util.vector().blockSurface(new BlockPos(7, 5, 7), Direction.DOWN);

        // --- upright: click the deck top ---
        scene.overlay()
                .showText(70)
                .attachKeyFrame()
                .text("Click the top of a block and the seat sits upright like normal")
                .placeNearTarget()
                .pointAt(deckTop);
        scene.overlay().showControls(deckTop, Pointing.DOWN, 30).withItem(seatItem).rightClick();
        scene.idle(15);
        // Upright seats go at y6, directly on the deck, with CEILING false.
        scene.world().setBlock(new BlockPos(6, 6, 7), seat(harness, DyeColor.LIGHT_BLUE, false, Direction.EAST), true);
        scene.idle(10);
        scene.world().setBlock(new BlockPos(8, 6, 7), seat(harness, DyeColor.LIGHT_BLUE, false, Direction.EAST), true);
        scene.idle(60);

        // --- inverted: click the deck underside ---
        scene.overlay()
                .showText(80)
                .attachKeyFrame()
                .text("Click the underside instead and it hangs upside down - made for inverted coasters")
                .placeNearTarget()
                .pointAt(deckBottom);
        scene.overlay().showControls(deckBottom, Pointing.UP, 30).withItem(seatItem).rightClick();
        scene.idle(15);
        // Hanging seats go at y4, directly under the deck, with CEILING true and otherwise the
        // same state as the upright pair.
        scene.world().setBlock(new BlockPos(6, 4, 7), seat(harness, DyeColor.MAGENTA, true, Direction.EAST), true);
        scene.idle(10);
        scene.world().setBlock(new BlockPos(8, 4, 7), seat(harness, DyeColor.MAGENTA, true, Direction.EAST), true);
        scene.idle(70);

        // --- side faces: aim picks the slot ---
        scene.overlay()
                .showText(80)
                .attachKeyFrame()
                .text("On the side of a block, aim at the bottom half for a normal seat or the top half for an upside-down one")
                .placeNearTarget()
                .pointAt(util.vector().blockSurface(new BlockPos(10, 3, 7), Direction.EAST));
        // This step only explains side-face aiming, pointing at the right post's east face; no
        // seat is placed.
        scene.idle(90);

        // --- payoff: restraints lock on the hanging seats ---
        scene.overlay()
                .showText(80)
                .attachKeyFrame()
                .text("Riders flip with the seat, and the restraints work exactly the same hanging upside down")
                .placeNearTarget()
                .pointAt(util.vector().centerOf(new BlockPos(6, 4, 7)));
        scene.idle(15);
        // Locks only the two hanging seats, using the same 1-to-5 stepping as the riding scene.
        // Unlike that scene, no release loop follows.
        for (int step = 1; step <= 5; step++) {
            int k = step;
            scene.world().modifyBlock(new BlockPos(6, 4, 7),
                    s -> s.setValue(CoasterSeatBlock.RESTRAINT, k), false);
            scene.world().modifyBlock(new BlockPos(8, 4, 7),
                    s -> s.setValue(CoasterSeatBlock.RESTRAINT, k), false);
            scene.idle(3);
        }
        scene.idle(80);

        // The frame selection covers y1..7 and x4..10, so hiding it also removes all four seats
        // placed inside it.
        scene.world().hideIndependentSection(build, Direction.UP);
        scene.idle(15);
    }
}
