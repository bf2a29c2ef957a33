/*
 * Puts the vanilla lookups that differ between engines behind one set of static methods. These
 * cover dye-colored concrete and dye items, the player entity type, dropping and returning items,
 * arm swings and an ice-melt block test. Nothing is stored, and each call goes straight to the
 * game.
 */
package dev.samp.sampphysics.compat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Engine-varying vanilla item and entity lookups. */
public final class EngineCompat {
    private EngineCompat() {
    }

    public static Block concrete(DyeColor color) {
        // Picks the concrete block matching color from the vanilla colored set.
        return Blocks.CONCRETE.pick(color);
    }

    public static void drop(ServerPlayer player, ItemStack stack) {
        player.drop(stack, false);
    }

    public static Item dye(DyeColor color) {
        return Items.DYE.pick(color);
    }

    /** Returns {@code stack} to the player's inventory. */
    public static void giveBack(Player player, ItemStack stack) {
        // Uses the inventory's place-back routine rather than a plain add.
        player.getInventory().placeItemBackInInventory(stack);
    }

    /**
     * Ice melts only when the block below blocks motion.
     */
    public static boolean iceMeltsAbove(BlockState below) {
        return below.blocksMotion();
    }

    public static EntityType<Player> playerType() {
        return EntityTypes.PLAYER;
    }

    /**
     * Two overloads exist: this one leaves the swing update to the entity's own default, while the
     * other passes updateSelf through.
     */
    public static void swing(LivingEntity entity, InteractionHand hand) {
        entity.swing(hand);
    }

    public static void swing(LivingEntity entity, InteractionHand hand, boolean updateSelf) {
        entity.swing(hand, updateSelf);
    }
}
