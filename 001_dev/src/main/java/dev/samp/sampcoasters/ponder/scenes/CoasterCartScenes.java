/*
 * Builds the coaster cart Ponder scene: placing a cart, linking a second one, unlinking with
 * shears, relinking with chains, the wrench, a shorter link, and carts carrying blocks. The
 * schematic keeps each step's carts on their own layer above the track. Each cart section is
 * shown, shifted down to the single display layer and turned to the track yaw. A matching
 * CoasterCartExtrasElement then draws the cart models and couplers at the display positions.
 * Sections and extras from earlier steps are hidden before the next step's carts appear in the
 * same spots.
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
import dev.samp.sampcoasters.ponder.CoasterCartPonderExtras;
import dev.samp.sampcoasters.ponder.CoasterPonderRestore;
import dev.samp.sampcoasters.ponder.elements.CoasterCartExtrasElement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Ponder storyboard for placing, linking and decorating coaster carts.
 */
public final class CoasterCartScenes {
    /**
     * Source layers in the schematic, with the track at y 1: first cart at 2, linked pair at 3,
     * short link pair at 4, decorated carts at 5, and their blocks at 6.
     */
    private static final int TRACK_Y = 1;
    private static final int FIRST_CART_Y = TRACK_Y + 1;
    private static final int LINKED_CARTS_Y = TRACK_Y + 2;
    private static final int SHORT_LINK_CARTS_Y = TRACK_Y + 3;
    private static final int DECORATED_CARTS_Y = TRACK_Y + 4;
    /**
     * Every cart is displayed on the first cart layer, directly above the track.
     */
    private static final int CART_DISPLAY_Y = FIRST_CART_Y;
    /**
     * The same yaw turns both the cart sections and the extras element, so the blocks and models
     * line up.
     */
    private static final float TRACK_ALIGNED_YAW = 90f;
    /**
     * Moving a section here takes it far below the visible plate.
     */
    private static final Vec3 OFFSCREEN = new Vec3(0, -100, 0);
    /**
     * Positions are stored with y 0; atY picks the source or display layer at each use.
     */
    private static final BlockPos ANCHOR_LEFT = new BlockPos(3, 0, 7);
    private static final BlockPos ANCHOR_RIGHT = new BlockPos(11, 0, 7);
    private static final BlockPos FIRST_CART = new BlockPos(7, 0, 7);
    private static final BlockPos LINKED_CART_A = new BlockPos(4, 0, 7);
    private static final BlockPos LINKED_CART_B = new BlockPos(7, 0, 7);
    private static final BlockPos SHORT_LINK_CART_A = new BlockPos(5, 0, 7);
    private static final BlockPos SHORT_LINK_CART_B = new BlockPos(7, 0, 7);
    private static final BlockPos DECORATED_CART_A = new BlockPos(5, 0, 7);
    private static final BlockPos DECORATED_CART_B = new BlockPos(7, 0, 7);
    private static final BlockPos DECORATED_CART_C = new BlockPos(9, 0, 7);

    private CoasterCartScenes() {
    }

    public static void linking(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("ponder_cart", "Placing Coaster Carts");
        scene.configureBasePlate(0, 0, 15);
        scene.scaleSceneView(0.7f);
        scene.setSceneOffsetY(-1);
        scene.showBasePlate();

        scene.idle(10);
        // The track row runs from x 3 to x 11 along z 7.
        Selection trackLayer = util.select().fromTo(3, TRACK_Y, 7, 11, TRACK_Y, 7);
        scene.world().showIndependentSection(trackLayer, Direction.DOWN);
        CoasterPonderRestore.applyDisplayedAnchorLayer(scene, TRACK_Y, TRACK_Y, ANCHOR_LEFT, ANCHOR_RIGHT);
        scene.idle(20);

        ItemStack cartStack = new ItemStack(SampCoasters.COASTER_CART.get());
        Vec3 trackFocus = util.vector().topOf(7, TRACK_Y, 7);
        // The second hint sits on the display layer above where linked cart A will appear.
        Vec3 firstCartHint = util.vector().topOf(FIRST_CART.atY(FIRST_CART_Y));
        Vec3 secondCartHint = util.vector().topOf(LINKED_CART_A.atY(FIRST_CART_Y));

        scene.overlay().showText(80).attachKeyFrame()
            .text("Coaster carts can be placed on coaster track")
            .placeNearTarget()
            .pointAt(trackFocus);

        scene.idle(35);
        ElementLink<WorldSectionElement> firstCart = scene.world().showIndependentSection(
            util.select().position(FIRST_CART.atY(FIRST_CART_Y)),
            Direction.DOWN
        );
        // The first cart's source and display layers are both 2, so posing it only rotates it.
        poseCartOnTrack(scene, util, firstCart, FIRST_CART.atY(FIRST_CART_Y), FIRST_CART.atY(CART_DISPLAY_Y));
        ElementLink<CoasterCartExtrasElement> firstExtras = CoasterCartPonderExtras.show(
            scene,
            CoasterCartExtrasElement.carts(TRACK_ALIGNED_YAW, FIRST_CART.atY(FIRST_CART_Y)),
            Direction.DOWN
        );
        scene.overlay().showControls(firstCartHint, Pointing.DOWN, 45).withItem(cartStack).rightClick();
        scene.idle(70);

        scene.overlay().showText(70).attachKeyFrame()
            .text("Right click a placed cart with the Coaster Cart item to create a link")
            .placeNearTarget()
            .pointAt(firstCartHint);

        scene.idle(20);
        scene.overlay().showControls(firstCartHint, Pointing.DOWN, 50).withItem(cartStack).rightClick();
        scene.idle(60);

        scene.overlay().showText(70).attachKeyFrame()
            .text("Placing a linked cart couples the two carts together")
            .placeNearTarget()
            .pointAt(secondCartHint);
        scene.idle(15);
        scene.overlay().showControls(secondCartHint, Pointing.DOWN, 55).withItem(cartStack).rightClick();
        scene.idle(20);
        // Linked cart B uses the same column as the first cart, so the first cart is removed at
        // once before B appears there without any fade.
        hideSectionImmediately(scene, firstCart);
        CoasterCartPonderExtras.hideImmediately(scene, firstExtras);

        // B appears instantly in the first cart's place while A fades in. This reads as one new
        // cart added next to the existing one. Both come down from layer 3 to layer 2.
        ElementLink<WorldSectionElement> linkedB = showCartImmediately(scene, util, LINKED_CART_B, LINKED_CARTS_Y);
        ElementLink<WorldSectionElement> linkedA = scene.world().showIndependentSection(
            util.select().position(LINKED_CART_A.atY(LINKED_CARTS_Y)),
            Direction.DOWN
        );
        poseCartOnTrack(scene, util, linkedA, LINKED_CART_A.atY(LINKED_CARTS_Y), LINKED_CART_A.atY(CART_DISPLAY_Y));
        ElementLink<CoasterCartExtrasElement> linkedExtras = CoasterCartPonderExtras.showImmediately(
            scene,
            CoasterCartExtrasElement.linkedCarts(
                TRACK_ALIGNED_YAW,
                LINKED_CART_A.atY(CART_DISPLAY_Y),
                LINKED_CART_B.atY(CART_DISPLAY_Y)
            )
        );
        scene.idle(60);

        Vec3 linkedCartAHint = util.vector().topOf(LINKED_CART_A.atY(CART_DISPLAY_Y));
        Vec3 linkedCartBHint = util.vector().topOf(LINKED_CART_B.atY(CART_DISPLAY_Y));
        ItemStack shears = new ItemStack(Items.SHEARS);
        ItemStack chain = new ItemStack(Items.IRON_CHAIN);

        scene.overlay().showText(70).attachKeyFrame()
            .text("Shears can be used to remove connections")
            .placeNearTarget()
            .pointAt(linkedCartBHint);
        scene.idle(15);
        scene.overlay().showControls(linkedCartBHint, Pointing.DOWN, 50).withItem(shears).rightClick();
        scene.idle(30);
        // The shears step only hides the coupler drawn by the extras; the cart sections do not
        // change.
        CoasterCartPonderExtras.setCouplerVisible(scene, linkedExtras, false);
        scene.idle(30);

        scene.overlay().showText(80).attachKeyFrame()
            .text("Chains can be used to make new connections")
            .placeNearTarget()
            .pointAt(linkedCartAHint);
        scene.idle(15);
        scene.overlay().showControls(linkedCartAHint, Pointing.DOWN, 65).withItem(chain).rightClick();
        scene.idle(25);
        scene.overlay().showControls(linkedCartBHint, Pointing.DOWN, 40).withItem(chain).rightClick();
        scene.idle(20);
        // Shown again only after both carts have been clicked with chains.
        CoasterCartPonderExtras.setCouplerVisible(scene, linkedExtras, true);
        scene.idle(40);

        scene.overlay().showText(80).attachKeyFrame()
            .text("A wrench can be used to adjust the length of a cart connection")
            .placeNearTarget()
            .pointAt(linkedCartAHint);
        scene.idle(20);
        scene.overlay().showControls(linkedCartAHint, Pointing.DOWN, 60).withItem(new ItemStack(AllItems.WRENCH)).rightClick();
        scene.idle(30);

        hideSectionImmediately(scene, linkedA);
        hideSectionImmediately(scene, linkedB);
        CoasterCartPonderExtras.hideImmediately(scene, linkedExtras);

        // The short pair sits at x 5 and x 7, so its coupler spans 2.0 blocks against 3.0 for the
        // linked pair at x 4 and x 7. Both carts come down from layer 4.
        ElementLink<WorldSectionElement> shortA = showCartImmediately(scene, util, SHORT_LINK_CART_A, SHORT_LINK_CARTS_Y);
        ElementLink<WorldSectionElement> shortB = showCartImmediately(scene, util, SHORT_LINK_CART_B, SHORT_LINK_CARTS_Y);
        ElementLink<CoasterCartExtrasElement> shortExtras = CoasterCartPonderExtras.showImmediately(
            scene,
            CoasterCartExtrasElement.linkedCarts(
                TRACK_ALIGNED_YAW,
                SHORT_LINK_CART_A.atY(CART_DISPLAY_Y),
                SHORT_LINK_CART_B.atY(CART_DISPLAY_Y)
            )
        );
        scene.idle(40);

        // This step fades its carts out upward, unlike the earlier steps, which are removed at
        // once.
        scene.world().hideIndependentSection(shortA, Direction.UP);
        scene.world().hideIndependentSection(shortB, Direction.UP);
        CoasterCartPonderExtras.hide(scene, shortExtras, Direction.UP);
        scene.idle(20);

        // Cart columns at x 5, 7 and 9, each carrying the blocks from the two x columns ending at
        // its own, over z 6 to 8.
        showDecoratedCartColumn(scene, util, DECORATED_CART_A, 4, 5, true);
        showDecoratedCartColumn(scene, util, DECORATED_CART_B, 6, 7, true);
        showDecoratedCartColumn(scene, util, DECORATED_CART_C, 8, 9, true);
        // Three carts produce two couplers, one for each neighbouring pair.
        CoasterCartPonderExtras.show(
            scene,
            CoasterCartExtrasElement.trainCarts(
                TRACK_ALIGNED_YAW,
                DECORATED_CART_A.atY(CART_DISPLAY_Y),
                DECORATED_CART_B.atY(CART_DISPLAY_Y),
                DECORATED_CART_C.atY(CART_DISPLAY_Y)
            ),
            Direction.DOWN
        );

        // Points at the top of the block layer above the middle cart.
        Vec3 decoratedFocus = util.vector().blockSurface(DECORATED_CART_B.atY(CART_DISPLAY_Y + 1), Direction.UP);
        scene.overlay().showText(100).attachKeyFrame()
            .text("Blocks can be placed on coaster carts")
            .placeNearTarget()
            .pointAt(decoratedFocus);

        scene.idle(100);
    }

    /**
     * Shows one cart from layer 5 and its block layer from layer 6, and moves both down by 3. The
     * cart lands on layer 2 and its blocks on layer 3. When fade is true, both parts slide in from
     * above; otherwise they appear at once. All three calls here pass true.
     */
    private static void showDecoratedCartColumn(
        CreateSceneBuilder scene,
        SceneBuildingUtil util,
        BlockPos cartXz,
        int minX,
        int maxX,
        boolean fade
    ) {
        ElementLink<WorldSectionElement> cart;
        if (fade) {
            cart = scene.world().showIndependentSection(
                util.select().position(cartXz.atY(DECORATED_CARTS_Y)),
                Direction.DOWN
            );
        } else {
            cart = scene.world().showIndependentSectionImmediately(
                util.select().position(cartXz.atY(DECORATED_CARTS_Y))
            );
        }
        poseCartOnTrack(scene, util, cart, cartXz.atY(DECORATED_CARTS_Y), cartXz.atY(CART_DISPLAY_Y));
        int decorSourceY = DECORATED_CARTS_Y + 1;
        int decorDisplayY = CART_DISPLAY_Y + 1;
        Selection decor = util.select().fromTo(minX, decorSourceY, 6, maxX, decorSourceY, 8);
        ElementLink<WorldSectionElement> top = fade
            ? scene.world().showIndependentSection(decor, Direction.DOWN)
            : scene.world().showIndependentSectionImmediately(decor);
        // A zero-tick move, so the blocks are in place before they are seen. Only the cart section
        // is turned; the blocks are not.
        scene.world().moveSection(
            top,
            util.vector().of(0, decorDisplayY - decorSourceY, 0),
            0
        );
    }

    /**
     * Shows a cart from its source layer with no animation and poses it on the display layer.
     */
    private static ElementLink<WorldSectionElement> showCartImmediately(
        CreateSceneBuilder scene,
        SceneBuildingUtil util,
        BlockPos cartXz,
        int sourceY
    ) {
        ElementLink<WorldSectionElement> cart = scene.world().showIndependentSectionImmediately(
            util.select().position(cartXz.atY(sourceY))
        );
        poseCartOnTrack(scene, util, cart, cartXz.atY(sourceY), cartXz.atY(CART_DISPLAY_Y));
        return cart;
    }

    /** Moves the section out of view at once, then hides it. */
    private static void hideSectionImmediately(CreateSceneBuilder scene, ElementLink<WorldSectionElement> section) {
        // The zero-tick move comes first so the hide animation plays out of view instead of at the
        // display spot.
        scene.world().moveSection(section, OFFSCREEN, 0);
        scene.world().hideIndependentSection(section, Direction.DOWN);
    }

    private static void poseCartOnTrack(
        CreateSceneBuilder scene,
        SceneBuildingUtil util,
        ElementLink<WorldSectionElement> cart,
        BlockPos sourceCorner,
        BlockPos displayCorner
    ) {
        // The offset is the layer difference, for example source y 3 to display y 2 gives
        // (0,-1,0). A duration of 0 makes it instant.
        scene.world().moveSection(cart, util.vector().of(0, displayCorner.getY() - sourceCorner.getY(), 0), 0);
        // Only yaw is applied, so the pivot's height does not matter; the centre of the source
        // block gives the correct vertical axis.
        scene.world().configureCenterOfRotation(cart, util.vector().centerOf(sourceCorner));
        // Turns the section 90 degrees about the vertical axis in zero ticks, matching the extras'
        // yaw.
        scene.world().rotateSection(cart, 0, TRACK_ALIGNED_YAW, 0, 0);
    }
}
