/*
 * Builds a Ponder storyboard for one powered-track item, as a lambda that captures the item and
 * its id and runs when the scene is built. The item's AnchorMode sets both the style of the
 * outlined stretch and the sentence that describes the item. The timeline shows a plain two-anchor
 * track, hints at start and end clicks, outlines the stretch, explains the mode, hints at the
 * settings and removal clicks, and then hides the track. As in the coaster-track scenes, all
 * timing comes from the order of overlay calls and idles.
 */
package dev.samp.sampcoasters.ponder.scenes;

import com.zurrtum.create.catnip.math.Pointing;
import com.zurrtum.create.client.foundation.ponder.CreateSceneBuilder;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.api.element.WorldSectionElement;
import com.zurrtum.create.client.ponder.api.scene.PonderStoryBoard;
import com.zurrtum.create.client.ponder.api.scene.Selection;

import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.ponder.CoasterPonderRestore;
import dev.samp.sampcoasters.ponder.SectionOutlineInstruction;
import dev.samp.sampcoasters.track.effector.AnchorMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Ponder storyboard factory for the powered-track items. */
public final class PoweredTrackScenes {
    /** Anchor location over the baseplate (relative) */
    private static final BlockPos ANCHOR_LEFT = new BlockPos(3, 0, 7);
    /**
     * These anchor positions match those of the coaster-track scenes, and the row x 3..11 at z 7
     * selects the track between them.
     */
    private static final BlockPos ANCHOR_RIGHT = new BlockPos(11, 0, 7);

    private PoweredTrackScenes() {}

    /** Builds the storyboard for {@code item}: placing, configuring and removing a powered stretch. */
    public static PonderStoryBoard storyboard(String itemId, PoweredTrackItem item) {
        return (builder, util) -> {
            CreateSceneBuilder scene = new CreateSceneBuilder(builder);
            AnchorMode mode = item.mode();
            // The scene id includes the item id, so each powered-track item gets its own scene.
            scene.title("powered_section_" + itemId, "Powering a Stretch of Coaster Track");
            scene.configureBasePlate(0, 0, 15);
            scene.scaleSceneView(0.7f);
            scene.setSceneOffsetY(-1);
            scene.showBasePlate();
            scene.idle(10);

            // The plain track we power
            Selection plainTrack = util.select().fromTo(3, 1, 7, 11, 1, 7);
            ElementLink<WorldSectionElement> track = scene.world().showIndependentSection(plainTrack, Direction.DOWN);
            // The track layer is both read from and shown at Y 1, so it is displayed without any
            // offset.
            CoasterPonderRestore.applyDisplayedAnchorLayer(scene, 1, 1, ANCHOR_LEFT, ANCHOR_RIGHT);

            scene.idle(20);
            ItemStack stack = new ItemStack(item);
            Vec3 leftTop = util.vector().topOf(ANCHOR_LEFT.atY(1));
            // x 8 lies between the anchors at x 3 and x 11, so the stretch covers only part of the
            // run.
            Vec3 endPoint = util.vector().topOf(8, 1, 7); // A few blocks down the run
            Vec3 middle = util.vector().topOf(6, 1, 7);

            // The two clicks are the same as the chain lift - start, then end
            scene.overlay().showText(90).attachKeyFrame().independent(30)
                    .text("Powered-track items power a chosen stretch of coaster track, placed just like a chain lift");
            scene.idle(25);
            scene.overlay().showControls(leftTop, Pointing.DOWN, 45).withItem(stack).rightClick();
            scene.overlay().showText(60).text("Right-click the track - or a node - where the stretch should start")
                    .placeNearTarget().pointAt(leftTop);
            scene.idle(70);
            scene.overlay().showControls(endPoint, Pointing.DOWN, 45).withItem(stack).rightClick();
            scene.overlay().showText(70).attachKeyFrame()
                    .text("Then right-click where it should end. The exact stretch is outlined along the rails, with a box at each end")
                    .placeNearTarget().pointAt(endPoint);
            scene.idle(30);

            // Outline the powered stretch
            AABB stretch = new AABB(ANCHOR_LEFT.getX() + 0.2, 1.25, 7.3, 8.8, 1.55, 7.7);
            // The box runs from x 3.2 to 8.8, which is the left anchor block to the end block at x
            // 8. It sits thinly over the rail at y 1.25 to 1.55 and z 7.3 to 7.7. The end markers
            // are 0.5 above the block tops. At 160 ticks it outlasts the 50 + 100 idles that
            // follow, so it is still visible for the first 10 ticks of the settings hint.
            scene.addInstruction(new SectionOutlineInstruction(mode, "section", stretch, leftTop.add(0, 0.5, 0), endPoint.add(0, 0.5, 0), 160));
            scene.idle(50);
            // The explanatory sentence comes from the item's mode, so the same timeline serves
            // every powered-track item.
            scene.overlay().showText(90).attachKeyFrame().text(describe(mode)).placeNearTarget().pointAt(middle);
            scene.idle(100);

            // Configure and remove
            scene.overlay().showControls(middle, Pointing.DOWN, 40).withItem(stack).rightClick();
            scene.overlay().showText(60).attachKeyFrame().text("Right-click the placed stretch with the same item to open its settings screen")
                    .placeNearTarget().pointAt(middle);
            scene.idle(70);
            // This is the same item and click as the settings hint; only sneaking tells removal
            // apart from opening settings.
            scene.overlay().showControls(middle, Pointing.DOWN, 40).withItem(stack).whileSneaking().rightClick();
            scene.overlay().showText(60).text("Sneak-right-click it to remove it - the item is returned").placeNearTarget().pointAt(middle);
            scene.idle(70);

            // Several stretches on one curve
            scene.overlay().showText(70).attachKeyFrame().independent(30)
                    .text("A curve can carry several stretches at once, each with its own item");
            scene.idle(80);
            // Hiding the track is the scene's last step, after the text about several stretches.
            scene.world().hideIndependentSection(track, Direction.UP);
            scene.idle(15);
        };
    }

    /**
     * Maps each listed mode to the sentence shown after the outline appears. NONE yields an empty
     * string, so that text box would carry no words.
     */
    private static String describe(AnchorMode mode) {
        return switch (mode) {
            case BOOST -> "A Track Booster accelerates carts on the stretch up to its set speed";
            case BRAKE -> "A Track Brake slows carts smoothly - sparks and heat at high speed";
            case LAUNCH -> "A Launch Coil fires carts hard along the stretch, even from a standstill";
            case STATION -> "A Station Controller stops carts and sends them off on a redstone signal, a timer, or its own Redstone Link frequency";
            case SLIPPERY -> "Glide Wax lets carts keep their speed with almost no drag";
            case REVERSE -> "A Track Reverser flips a cart's direction once as it passes";
            case SPLASH -> "A Splash Drive pushes carts through water along the stretch";
            case BOBSLED -> "A Bobsled Banker makes carts bank into the corners";
            case SENSOR -> "A Track Sensor outputs redstone - at its node and on its own Redstone Link frequency - while a cart is inside the stretch";
            case RAINBOW -> "A Rainbow Emitter trails rainbow sparkles and a chime behind passing carts";
            case NONE -> "";
        };
    }
}
