/*
 * Builds two Ponder scenes for coaster tracks: placing and shaping track, and adding and removing
 * chain lifts. Each state of the track is read from its own Y layer of the scene's world, and only
 * one layer is shown at a time, at DISPLAY_Y. swapAnchorLayer selects a layer, moves it down to
 * DISPLAY_Y, hides the layer it is handed and re-applies that layer's anchor state through
 * CoasterPonderRestore. Callers must keep the link it returns, because the next swap hides
 * whatever link it is given. Text and control hints are timed only by the scene.idle calls between
 * them, so the order of calls sets the timeline.
 */
package dev.samp.sampcoasters.ponder.scenes;

import com.zurrtum.create.AllItems;
import com.zurrtum.create.catnip.math.Pointing;
import com.zurrtum.create.client.foundation.ponder.CreateSceneBuilder;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.api.element.WorldSectionElement;
import com.zurrtum.create.client.ponder.api.scene.SceneBuilder;
import com.zurrtum.create.client.ponder.api.scene.SceneBuildingUtil;
import com.zurrtum.create.client.ponder.api.scene.Selection;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.ponder.ChainLiftPonderExtras;
import dev.samp.sampcoasters.ponder.CoasterPonderRestore;
import dev.samp.sampcoasters.ponder.CoasterPonderUndyeEffects;
import dev.samp.sampcoasters.ponder.elements.ChainLiftExtrasElement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Scenes for Coaster Tracks.
 */
public final class CoasterTrackScenes {
    /** Y level above the baseplate at which anchor layers are displayed. */
    private static final int DISPLAY_Y = 1;

    /** Anchors of the two-anchor scenes (relative coordinates over the baseplate). */
    private static final BlockPos ANCHOR_LEFT = new BlockPos(3, 0, 7);
    /**
     * The x range 3..11 on row z 7 that the two-anchor selections use covers both anchors.
     */
    private static final BlockPos ANCHOR_RIGHT = new BlockPos(11, 0, 7);

    /** Anchors of the multi-anchor layers (relative coordinates over the baseplate). */
    private static final BlockPos[] MULTI_ANCHOR_LAYOUT = {new BlockPos(3, 0, 6), new BlockPos(5, 0, 10),
            new BlockPos(7, 0, 2), new BlockPos(7, 0, 6), new BlockPos(9, 0, 4), new BlockPos(10, 0, 8), new BlockPos(12, 0, 11)};
    /** Footprint of the multi-anchor layers (relative coordinates), used to select them. */
    private static final int MULTI_LAYER_MIN_X = 3, MULTI_LAYER_MAX_X = 12;
    /**
     * These bounds are the extremes of MULTI_ANCHOR_LAYOUT: x runs from 3 to 12 and z from 2 to
     * 11, so a box with these corners selects every multi-anchor position.
     */
    private static final int MULTI_LAYER_MIN_Z = 2, MULTI_LAYER_MAX_Z = 11;

    /** Anchor shown for the axe un-dye hint (relative coordinates). */
    private static final BlockPos UNDYE_AXE_ANCHOR = new BlockPos(10, 0, 8);

    /** Staggered dye hints for layer 5 (relative coordinates): anchor and dye. */
    private static final PonderDyeHint[] LAYER_5_DYE_HINTS = {new PonderDyeHint(new BlockPos(3, 0, 6), McCompat.dye(DyeColor.BLUE)),
            new PonderDyeHint(new BlockPos(7, 0, 2), McCompat.dye(DyeColor.YELLOW)), new PonderDyeHint(new BlockPos(10, 0, 8), McCompat.dye(DyeColor.RED)),};

    /** Adjust if too quick or too slow. */
    private static final int CHAIN_HINT_STAGGER = 30;
    /**
     * Used both as the last chain hint's duration and as the idle after it, so that hint ends at
     * the tick the chain-lifted layer is swapped in.
     */
    private static final int CHAIN_HINT_HOLD_AFTER_LAST = 25;
    /** Longer initial wait before first dye hint. */
    private static final int GAP_BEFORE_DYE_HINTS = 30;
    /**
     * With the three layer-5 hints, the shared end is 15 * 2 + 15 = 45 ticks after the first hint
     * starts.
     */
    private static final int DYE_HINT_STAGGER = 15;
    private static final int DYE_HINT_HOLD_AFTER_LAST = 15;

    /** Off-screen position for old anchor layer during swaps (relative coordinates before scene offset). */
    private static final Vec3 OFFSCREEN = new Vec3(0, -100, 0);

    private CoasterTrackScenes() {}

    /**
     * Shows layer 1 (two anchors), then layer 2 (connected spline), layer 3 (wrench-adjusted
     * spline), layer 4 (multi-anchor layout, faded in), layer 5 (dyed), and finally layer 4 again
     * after the axe hint.
     */
    public static void placement(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("ponder_track_placement", "Placing Coaster Track");
        scene.configureBasePlate(0, 0, 15);
        scene.scaleSceneView(0.7f);
        scene.setSceneOffsetY(-1);
        scene.showBasePlate();
        scene.idle(10);

        // Two-anchor layer and hint positions
        Selection twoAnchorsAtDisplay = util.select().fromTo(3, DISPLAY_Y, 7, 11, DISPLAY_Y, 7);
        Vec3 twoAnchorTextFocus = util.vector().topOf(7, DISPLAY_Y, 7);
        Vec3 multiAnchorFocus = util.vector().topOf(8, 0, 6);
        ItemStack trackStack = new ItemStack(SampCoasters.COASTER_TRACK.get());
        Vec3 leftAnchorTop = util.vector().topOf(ANCHOR_LEFT.atY(DISPLAY_Y));
        Vec3 rightAnchorTop = util.vector().topOf(ANCHOR_RIGHT.atY(DISPLAY_Y));

        // The first layer is read straight from DISPLAY_Y, so it needs no offset. This variable is
        // reassigned after every swap so that the next swap hides the layer currently on screen.
        ElementLink<WorldSectionElement> trackLayer = scene.world().showIndependentSection(twoAnchorsAtDisplay, Direction.DOWN);
        scene.idle(20);
        // independent(20) places this text at a fixed height instead of pointing at a block.
        scene.overlay().showText(90).attachKeyFrame().independent(20).text("When connecting two Track Anchorpoints with a Coaster Track...");

        // Connect the two anchors with a track
        scene.overlay().showControls(leftAnchorTop, Pointing.DOWN, 70).withItem(trackStack);
        // The left hint lasts 70 ticks and the right one starts 30 ticks later and lasts 40, so
        // both vanish together at tick 70.
        scene.idle(30);
        scene.overlay().showControls(rightAnchorTop, Pointing.DOWN, 40).withItem(trackStack);
        // 30 + 50 = 80 ticks after the left hint, which is 10 ticks after both control hints have
        // gone, the connected layer replaces the unconnected one.
        scene.idle(50);
        trackLayer = swapAnchorLayer(scene, util, trackLayer, 2, false);
        scene.idle(20);
        scene.overlay().showText(60).attachKeyFrame().text("A track spline is created").placeNearTarget().pointAt(twoAnchorTextFocus);

        // Adjust spline with wrench
        scene.idle(70);
        scene.overlay().showControls(leftAnchorTop, Pointing.DOWN, 60).withItem(new ItemStack(AllItems.WRENCH));
        scene.overlay().showText(60).attachKeyFrame().text("A wrench can be used to adjust the path of the spline").placeNearTarget()
                .pointAt(leftAnchorTop);
        scene.idle(40);
        // The adjusted spline in layer 3 appears 40 ticks into the 60-tick wrench hint, while the
        // hint is still showing.
        trackLayer = swapAnchorLayer(scene, util, trackLayer, 3, false);
        // The next swap uses the fading path, which hides the two-anchor track upward and waits 10
        // ticks before dropping the multi-anchor layout in.
        scene.idle(60);

        // Switch to the multi-anchor layout
        trackLayer = swapAnchorLayer(scene, util, trackLayer, 4, true, true);
        scene.idle(20);
        scene.overlay().showText(80).attachKeyFrame().text("Tracks will automatically smooth out when connecting multiple anchorpoints").placeNearTarget()
                .pointAt(multiAnchorFocus);
        scene.idle(90);

        // Alt to disable track smoothing
        scene.overlay().showText(75).attachKeyFrame().text("Track smoothing can be disabled by holding left alt during placement").placeNearTarget()
                .pointAt(multiAnchorFocus);
        scene.idle(75);
        // The smoothing text ends at the previous idle. This extra wait leaves a blank pause
        // before the dye hints start.
        scene.idle(GAP_BEFORE_DYE_HINTS);

        // Dye hints, then the dyed layer
        showDyedTrackUseHints(scene, util);
        // showDyedTrackUseHints advances the timeline until all its hints have ended, so the dyed
        // layer appears the moment they disappear.
        trackLayer = swapAnchorLayer(scene, util, trackLayer, 5, true);
        scene.overlay().showText(80).attachKeyFrame().text("Dye can be used to decorate tracks").placeNearTarget().pointAt(multiAnchorFocus);
        scene.idle(90);

        // Revert a dye with an axe (dyed layer 5 anchor, red)
        Vec3 undyeAnchorTop = util.vector().topOf(UNDYE_AXE_ANCHOR.atY(DISPLAY_Y));
        scene.idle(30);
        scene.overlay().showControls(undyeAnchorTop, Pointing.DOWN, 60).withItem(new ItemStack(Items.STONE_AXE)).rightClick();
        // The swap back to undyed layer 4 happens in the same tick the axe hint starts. The
        // particles that follow are placed from layer 5's source Y and the multi-anchor layout.
        trackLayer = swapAnchorLayer(scene, util, trackLayer, 4, true);
        CoasterPonderUndyeEffects.spawnUndyeParticlesForDyedLayer(scene, 5, DISPLAY_Y, MULTI_ANCHOR_LAYOUT);
        scene.overlay().showText(60).attachKeyFrame().text("Right clicking with an axe removes dye").placeNearTarget().pointAt(undyeAnchorTop);
        scene.idle(80);
    }

    /**
     * Shows plain layer 1, swaps to chain-lifted layer 2 with a separate chain ribbon, then
     * removes the ribbon and swaps back to layer 1.
     */
    public static void chainLifts(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("ponder_chainlift", "Adding and Removing Chain Lifts");
        scene.configureBasePlate(0, 0, 15);
        scene.scaleSceneView(0.7f);
        scene.setSceneOffsetY(-1);
        scene.showBasePlate();
        scene.idle(10);

        // Plain two-anchor track
        Selection plainTrack = util.select().fromTo(3, DISPLAY_Y, 7, 11, DISPLAY_Y, 7);
        ElementLink<WorldSectionElement> trackLayer = scene.world().showIndependentSection(plainTrack, Direction.DOWN);
        // This layer is shown directly rather than through swapAnchorLayer, so its anchor state is
        // applied here, with source and display both at Y 1.
        CoasterPonderRestore.applyDisplayedAnchorLayer(scene, 1, DISPLAY_Y, ANCHOR_LEFT, ANCHOR_RIGHT);
        scene.idle(20);

        ItemStack chain = new ItemStack(Items.IRON_CHAIN);
        Vec3 leftAnchorTop = util.vector().topOf(ANCHOR_LEFT.atY(DISPLAY_Y));
        Vec3 rightAnchorTop = util.vector().topOf(ANCHOR_RIGHT.atY(DISPLAY_Y));
        Vec3 trackMiddle = util.vector().topOf(7, DISPLAY_Y, 7);

        // Right-click left and right anchors with a chain
        scene.overlay().showText(100).attachKeyFrame().independent(35)
                .text("With a Chain, select the start and end of a track span to add a chain lift");
        scene.idle(20);
        scene.overlay().showControls(leftAnchorTop, Pointing.DOWN, 55).withItem(chain).rightClick();
        scene.idle(CHAIN_HINT_STAGGER);
        // The last hint's duration matches the idle that follows it, so the swap below lands as
        // the hint ends.
        scene.overlay().showControls(rightAnchorTop, Pointing.DOWN, CHAIN_HINT_HOLD_AFTER_LAST).withItem(chain).rightClick();
        scene.idle(CHAIN_HINT_HOLD_AFTER_LAST);
        // Show the chain-lifted layer
        trackLayer = swapAnchorLayer(scene, util, trackLayer, 2, false);

        // Chain ribbon along the span between the two anchors
        ElementLink<ChainLiftExtrasElement> chainRibbon = ChainLiftPonderExtras
                .show(scene, ChainLiftExtrasElement.span(ANCHOR_LEFT.atY(1), ANCHOR_RIGHT.atY(1)), Direction.DOWN);
        scene.idle(35);
        scene.overlay().showText(90).attachKeyFrame().text("The shaft at the starting anchor accepts rotational power and drives the chain")
                .placeNearTarget().pointAt(leftAnchorTop);

        // Remove chain lift with a sneak-wrench
        scene.idle(100);
        scene.overlay().showText(90).attachKeyFrame().text("Sneak-right-click anywhere along the chain-lifted span with a Wrench to remove it")
                .placeNearTarget().pointAt(trackMiddle);
        scene.idle(20);
        scene.overlay().showControls(trackMiddle, Pointing.DOWN, 70).withItem(new ItemStack(AllItems.WRENCH)).whileSneaking().rightClick();
        scene.idle(70);
        // The ribbon is an element separate from the track layer, so it has to be hidden on its
        // own before the plain layer returns.
        ChainLiftPonderExtras.hide(scene, chainRibbon, Direction.UP);
        trackLayer = swapAnchorLayer(scene, util, trackLayer, 1, false);
        scene.idle(50);
    }

    // Show staggered right-click dye hints with durations chosen so that all hints end together.
    private static void showDyedTrackUseHints(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Hint durations are derived from the array length, so adding or removing an entry keeps
        // the shared end time.
        int count = LAYER_5_DYE_HINTS.length;
        int simultaneousEnd = DYE_HINT_STAGGER * (count - 1) + DYE_HINT_HOLD_AFTER_LAST;
        for (int i = 0; i < count; i++) {
            // Only hints after the first wait, which staggers their start times by
            // DYE_HINT_STAGGER.
            if (i > 0) {
                scene.idle(DYE_HINT_STAGGER);
            }
            PonderDyeHint hint = LAYER_5_DYE_HINTS[i];
            Vec3 at = util.vector().topOf(hint.anchor().atY(DISPLAY_Y));
            // For three hints this gives durations of 45, 30 and 15 ticks, starting at ticks 0, 15
            // and 30, so each one ends at tick 45.
            int duration = simultaneousEnd - i * DYE_HINT_STAGGER;
            scene.overlay().showControls(at, Pointing.DOWN, duration).withItem(new ItemStack(hint.dye())).rightClick();
        }
        // After the last hint starts, this idle moves the timeline to tick 45, the shared end,
        // before control returns to the caller.
        scene.idle(DYE_HINT_HOLD_AFTER_LAST);
    }

    /** Selects the anchor layer stored at {@code sourceY}. */
    private static Selection layerSelection(SceneBuildingUtil util, int sourceY, boolean multiAnchor) {
        // The multi-anchor box is 10 by 10 blocks at sourceY. The two-anchor selection is the
        // single row z 7 from x 3 to 11.
        return multiAnchor ? util.select().fromTo(MULTI_LAYER_MIN_X, sourceY, MULTI_LAYER_MIN_Z, MULTI_LAYER_MAX_X, sourceY, MULTI_LAYER_MAX_Z)
                : util.select().fromTo(3, sourceY, 7, 11, sourceY, 7);
    }

    /**
     * Chooses which anchor positions get their state restored, to match the layout that
     * layerSelection picked.
     */
    private static void applyDisplayedLayer(CreateSceneBuilder scene, int sourceY, int displayY, boolean multiAnchor) {
        if (multiAnchor) {
            CoasterPonderRestore.applyDisplayedAnchorLayer(scene, sourceY, displayY, MULTI_ANCHOR_LAYOUT);
        } else {
            CoasterPonderRestore.applyDisplayedAnchorLayer(scene, sourceY, displayY, ANCHOR_LEFT, ANCHOR_RIGHT);
        }
    }

    /** Shows the layer from {@code sourceY} at the display height, restores its anchor state and hides the previous layer. */
    private static ElementLink<WorldSectionElement> swapAnchorLayer(CreateSceneBuilder scene, SceneBuildingUtil util,
            ElementLink<WorldSectionElement> previous, int sourceY, boolean multiAnchor) {
        // The default is the instant swap, which uses no scene time.
        return swapAnchorLayer(scene, util, previous, sourceY, multiAnchor, false);
    }

    /** Swap anchor layer and optionally hide the previous layer first, fading the new one in. */
    private static ElementLink<WorldSectionElement> swapAnchorLayer(CreateSceneBuilder scene, SceneBuildingUtil util,
            ElementLink<WorldSectionElement> previous, int sourceY, boolean multiAnchor, boolean fade) {
        // The offset is DISPLAY_Y - sourceY. For sourceY 4 it is -3, which brings the stored layer
        // down to Y 1.
        Selection layer = layerSelection(util, sourceY, multiAnchor);
        Vec3 offset = util.vector().of(0, DISPLAY_Y - sourceY, 0);
        ElementLink<WorldSectionElement> section;
        // The fade path spends 10 ticks of the timeline and lets the old layer leave before the
        // new one drops in.
        if (fade) {
            scene.world().hideIndependentSection(previous, Direction.UP);
            scene.idle(10);
            section = scene.world().showIndependentSection(layer, Direction.DOWN);
        } else {
            // The old layer is moved far below in zero ticks before the new one appears, so the
            // two never overlap at display height. It is then hidden from that position.
            scene.world().moveSection(previous, OFFSCREEN, 0);
            section = scene.world().showIndependentSectionImmediately(layer);
            scene.world().hideIndependentSection(previous, Direction.DOWN);
        }
        // Zero duration, so in the instant path the new layer is already at display height in the
        // tick it appears.
        scene.world().moveSection(section, offset, 0);
        // Anchor state is applied after the move, keyed by the source and display heights.
        applyDisplayedLayer(scene, sourceY, DISPLAY_Y, multiAnchor);
        return section;
    }

    /** Anchor position and dye item for one dye hint. */
    private record PonderDyeHint(BlockPos anchor, Item dye) {}
}
