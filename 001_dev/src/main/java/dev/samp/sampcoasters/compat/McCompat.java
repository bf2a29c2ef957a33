/*
 * Gathers single Minecraft calls and lookups behind static methods, so callers depend on these
 * names instead of the game's own signatures. Each method forwards to one call or returns one
 * constant. The class holds no state and needs no call order. The two color methods map each
 * DyeColor entry to its matching item or block through switches with no default branch.
 */
package dev.samp.sampcoasters.compat;

/**
 * Small wrappers around Minecraft calls behind stable names.
 */
public final class McCompat {
    /**
     * Private constructor: the class is only a holder for static methods.
     */
    private McCompat() {}

    /** Swing a hand. */
    public static void swing(net.minecraft.world.entity.LivingEntity entity,
                             net.minecraft.world.InteractionHand hand) {
        // Calls the single-argument swing, so Minecraft chooses any updateSelf default.
        entity.swing(hand);
    }

    /** Swing a hand, passing updateSelf through. */
    public static void swing(net.minecraft.world.entity.LivingEntity entity,
                             net.minecraft.world.InteractionHand hand, boolean updateSelf) {
        entity.swing(hand, updateSelf);
    }

    /** Return a stack to the player's inventory. */
    public static void giveBack(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack stack) {
        // Whatever placeItemBackInInventory does with a stack that doesn't fit is left to it; no
        // check happens here.
        player.getInventory().placeItemBackInInventory(stack);
    }

    /** Drop a stack from the player. */
    public static void drop(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.ItemStack stack) {
        // The second argument is fixed at false, so callers of this wrapper cannot choose it.
        player.drop(stack, false);
    }

    /** True if ice should melt on top of this block, i.e. when it blocks motion. */
    public static boolean iceMeltsAbove(net.minecraft.world.level.block.state.BlockState below) {
        // Only blocksMotion decides the answer, so any state that stops movement counts, while a
        // state such as air gives false.
        return below.blocksMotion();
    }

    /** The player entity type. */
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.player.Player> playerType() {
        // Typed as EntityType<Player> so callers get the player type without a cast.
        return net.minecraft.world.entity.EntityType.PLAYER;
    }

    /**
     * The dye item for a color, EXHAUSTIVE (no default) so a future DyeColor
     * entry is a compile error.
     */
    public static net.minecraft.world.item.Item dye(net.minecraft.world.item.DyeColor color) {
        // All sixteen constants are covered, e.g. DyeColor.CYAN returns Items.CYAN_DYE. A null
        // color throws NullPointerException, since a switch on a null enum does.
        return switch (color) {
            case WHITE      -> net.minecraft.world.item.Items.WHITE_DYE;
            case ORANGE     -> net.minecraft.world.item.Items.ORANGE_DYE;
            case MAGENTA    -> net.minecraft.world.item.Items.MAGENTA_DYE;
            case LIGHT_BLUE -> net.minecraft.world.item.Items.LIGHT_BLUE_DYE;
            case YELLOW     -> net.minecraft.world.item.Items.YELLOW_DYE;
            case LIME       -> net.minecraft.world.item.Items.LIME_DYE;
            case PINK       -> net.minecraft.world.item.Items.PINK_DYE;
            case GRAY       -> net.minecraft.world.item.Items.GRAY_DYE;
            case LIGHT_GRAY -> net.minecraft.world.item.Items.LIGHT_GRAY_DYE;
            case CYAN       -> net.minecraft.world.item.Items.CYAN_DYE;
            case PURPLE     -> net.minecraft.world.item.Items.PURPLE_DYE;
            case BLUE       -> net.minecraft.world.item.Items.BLUE_DYE;
            case BROWN      -> net.minecraft.world.item.Items.BROWN_DYE;
            case GREEN      -> net.minecraft.world.item.Items.GREEN_DYE;
            case RED        -> net.minecraft.world.item.Items.RED_DYE;
            case BLACK      -> net.minecraft.world.item.Items.BLACK_DYE;
        };
    }

    /**
     * The concrete block for a color; exhaustive switch.
     */
    public static net.minecraft.world.level.block.Block concrete(net.minecraft.world.item.DyeColor color) {
        // Mirrors dye case for case, so one color yields a dye and a concrete block of the same
        // color name; a null color also throws NullPointerException here.
        return switch (color) {
            case WHITE      -> net.minecraft.world.level.block.Blocks.WHITE_CONCRETE;
            case ORANGE     -> net.minecraft.world.level.block.Blocks.ORANGE_CONCRETE;
            case MAGENTA    -> net.minecraft.world.level.block.Blocks.MAGENTA_CONCRETE;
            case LIGHT_BLUE -> net.minecraft.world.level.block.Blocks.LIGHT_BLUE_CONCRETE;
            case YELLOW     -> net.minecraft.world.level.block.Blocks.YELLOW_CONCRETE;
            case LIME       -> net.minecraft.world.level.block.Blocks.LIME_CONCRETE;
            case PINK       -> net.minecraft.world.level.block.Blocks.PINK_CONCRETE;
            case GRAY       -> net.minecraft.world.level.block.Blocks.GRAY_CONCRETE;
            case LIGHT_GRAY -> net.minecraft.world.level.block.Blocks.LIGHT_GRAY_CONCRETE;
            case CYAN       -> net.minecraft.world.level.block.Blocks.CYAN_CONCRETE;
            case PURPLE     -> net.minecraft.world.level.block.Blocks.PURPLE_CONCRETE;
            case BLUE       -> net.minecraft.world.level.block.Blocks.BLUE_CONCRETE;
            case BROWN      -> net.minecraft.world.level.block.Blocks.BROWN_CONCRETE;
            case GREEN      -> net.minecraft.world.level.block.Blocks.GREEN_CONCRETE;
            case RED        -> net.minecraft.world.level.block.Blocks.RED_CONCRETE;
            case BLACK      -> net.minecraft.world.level.block.Blocks.BLACK_CONCRETE;
        };
    }
}
