// Stand-in for Minecraft's Player: a named living entity with inventory, abilities and the messages shown to it.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** The open menu, or null when none is. */
    public AbstractContainerMenu containerMenu;
    /** Every message shown to this player, in order: chat lines and action-bar lines. */
    public final List<Message> messages = new ArrayList<>();

    public record Message(Component text, boolean actionBar) {
    }

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public boolean isCreative() { return abilities.instabuild; }
    public boolean mayBuild() { return abilities.mayBuild; }
    /** Spectators may not touch blocks; adventure players only where they may build. */
    public boolean blockActionRestricted(Level level, BlockPos pos, net.minecraft.world.level.GameType mode) {
        return mode == net.minecraft.world.level.GameType.SPECTATOR || mode == net.minecraft.world.level.GameType.ADVENTURE && !mayBuild();
    }
    public NameAndId nameAndId() { return new NameAndId(uuid, name); }

    @Override
    public String getPlainTextName() { return name; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(slot == EquipmentSlot.MAINHAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    /** A right click on the entity: the entity's own interaction. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return entity.interact(this, hand);
    }

    /** Leaves the open menu (the sides' own players also tell the other side). */
    public void closeContainer() {
        containerMenu = null;
    }

    /** Whether the block's cube lies within reach (plus the buffer) of the eyes. */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, eye.x - pos.getX() - 1), 0);
        double dy = Math.max(Math.max(pos.getY() - eye.y, eye.y - pos.getY() - 1), 0);
        double dz = Math.max(Math.max(pos.getZ() - eye.z, eye.z - pos.getZ() - 1), 0);
        double reach = blockInteractionRange() + buffer;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /** Throws the stack from the eyes along the look direction. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        Vec3 eye = getEyePosition();
        ItemEntity item = new ItemEntity(level(), eye.x, eye.y - 0.3, eye.z, stack);
        item.setDefaultPickUpDelay();
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }

    /** Mining speed against the state; tools are not modelled, so every hand mines at 1. */
    public float getDestroySpeed(BlockState state) { return 1f; }

    /** No item is modelled as a tool, so only blocks that need none drop anything. */
    public boolean hasCorrectToolForDrops(BlockState state) { return !state.requiresCorrectToolForDrops(); }

    public boolean wantsToStopRiding() { return isShiftKeyDown(); }

    @Override
    public void tick() {
        if (!level().isClientSide() && isPassenger() && wantsToStopRiding()) {
            stopRiding();
            setShiftKeyDown(false);
        }
        super.tick();
    }
}
