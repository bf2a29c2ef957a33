// Stand-in for Minecraft's ItemStack: a count of one item with its data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new HashMap<>());

    /**
     * Count (0 = empty), item id, then the stand-in's vanilla components (custom data, dye colour, block state), each
     * behind a presence flag. Other components (the Create port's) have no codec here and are not sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            buf.writeVarInt(stack.getCount());
            if (stack.isEmpty()) return;
            // The item goes as its identifier text, where Minecraft writes the item's numeric
            // registry id.
            ByteBufCodecs.STRING_UTF8.encode(buf, BuiltInRegistries.ITEM.getKey(stack.item).toString());
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            DyedItemColor dye = stack.get(DataComponents.DYED_COLOR);
            BlockItemStateProperties props = stack.get(DataComponents.BLOCK_STATE);
            buf.writeBoolean(custom != null);
            if (custom != null) ByteBufCodecs.COMPOUND_TAG.encode(buf, custom.copyTag());
            buf.writeBoolean(dye != null);
            if (dye != null) buf.writeInt(dye.rgb());
            buf.writeBoolean(props != null);
            if (props != null) STATE_PROPERTIES.encode(buf, props.properties());
        }

        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(buf))), count);
            if (buf.readBoolean()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(ByteBufCodecs.COMPOUND_TAG.decode(buf)));
            if (buf.readBoolean()) stack.set(DataComponents.DYED_COLOR, new DyedItemColor(buf.readInt()));
            if (buf.readBoolean()) stack.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(Map.copyOf(STATE_PROPERTIES.decode(buf))));
            return stack;
        }
    };
    private static final StreamCodec<ByteBuf, Map<String, String>> STATE_PROPERTIES =
        ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8);

    private final Item item;
    private int count;
    /**
     * A plain field here, not Minecraft's DAMAGE component, so wear never shows in
     * getComponentsPatch and the stream codec does not send it.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new HashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().is(tag); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    /**
     * Read from the item alone, so a MAX_STACK_SIZE component set on the stack has no effect,
     * unlike Minecraft, which reads that component.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n, new HashMap<>(components));
        c.damage = damage;
        return c;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /**
     * Unlike Minecraft, a custom name or item name component on the stack is ignored, and the name
     * is always the item's translation key.
     */
    public Component getHoverName() { return Component.translatable(getItem().getDescriptionId()); }

    /** The tooltip as shown on hover: the name, the item's own lines, then Fabric's tooltip listeners' lines. */
    public List<Component> getTooltipLines() {
        List<Component> lines = new ArrayList<>(List.of(getHoverName()));
        getItem().appendHoverText(this, lines::add);
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, lines);
        return lines;
    }

    /** The components set on this stack (items here carry no default components). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        components.forEach((type, value) -> b.set((DataComponentType) type, value));
        return b.build();
    }

    public boolean hasFoil() { return getItem().isFoil(this); }

    /** Wears a damageable item by the amount (not for creative players); breaks it at its durability. */
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        // No Unbreaking roll, break sound or item-break event happens here, all of which
        // Minecraft's version does.
        int max = getItem().getMaxDamage();
        if (max <= 0 || (owner instanceof Player p && p.getAbilities().instabuild)) return;
        damage += amount;
        if (damage >= max) {
            shrink(1);
            damage = 0;
        }
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components) && a.damage == b.damage);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
