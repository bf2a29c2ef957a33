// Stand-in for Minecraft's LivingEntity: an entity with hands, equipment and attributes.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** The item being used over time (eaten), its hand and the ticks left. */
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotOf(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slotOf(hand), stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /** Starts using the hand's item for its use duration; it finishes after that many ticks unless the hand changes. */
    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
        usedItemHand = hand;
        useItemRemaining = useItem.getItem().getUseDuration(useItem, this);
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    @Override
    public void tick() {
        super.tick();
        if (!isUsingItem()) return;
        if (getItemInHand(usedItemHand) != useItem) useItem = ItemStack.EMPTY;
        else if (--useItemRemaining <= 0) {
            ItemStack used = useItem;
            useItem = ItemStack.EMPTY;
            setItemInHand(usedItemHand, used.getItem().finishUsingItem(used, level(), this));
        }
    }

    /** No modifiers are modelled, so every attribute has its default value. */
    public double getAttributeValue(Attribute attribute) { return attribute.defaultValue(); }

    /** The arm swing is only drawn, so it changes nothing here. */
    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
    }
}
