package dev.samp.sampcoasters.track.effector.section;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Settings of one track section: how it dispatches, its four frequency slots, which of them are
 * paid, the splash value and a set of flags.
 *
 * <h3>Dispatch</h3>
 *
 * A section releases a car:
 * <ul>
 *   <li>{@link #DISPATCH_SIGNAL} — on a redstone signal;</li>
 *   <li>{@link #DISPATCH_TIMER} — after {@link #dwellSeconds()};</li>
 *   <li>{@link #DISPATCH_EITHER} — on a signal or when the dwell runs out.</li>
 * </ul>
 */
public record SectionSettings(
        int dispatch,
        int dwellSeconds,

        /** The four frequency slots: two inputs and two outputs, each a single item. */
        ItemStack in1,
        ItemStack in2,
        ItemStack out1,
        ItemStack out2,

        /** Clamped to 0..100. */
        int splash,

        /** One bit per slot (bit 0 = in1 .. bit 3 = out2), set when that slot is paid. */
        int paid,

        /** {@link #FLAG_MUTED}, {@link #FLAG_SNOW} and {@link #FLAG_HOLD}. */
        int flags
) {

    /**
     * Bit values kept in flags; the constructor masks flags with 0b111, so only these three bits
     * survive.
     */
    public static final int FLAG_MUTED = 0b001;
    public static final int FLAG_SNOW = 0b010;
    public static final int FLAG_HOLD = 0b100;

    /**
     * Stored dispatch values; the constructor wraps any int into 0..2, so -1 reads as
     * DISPATCH_EITHER and 3 as DISPATCH_SIGNAL.
     */
    public static final int DISPATCH_SIGNAL = 0;
    public static final int DISPATCH_TIMER = 1;
    public static final int DISPATCH_EITHER = 2;

    /** How many dispatch modes there are; the modulus the dispatch value is wrapped by. */
    public static final int DISPATCH_MODES = 3;

    /** Dwell, in seconds. */
    public static final int MIN_DWELL = 1;
    public static final int MAX_DWELL = 60;
    public static final int DEFAULT_SPLASH = 50;

    /** Dispatch on the redstone signal, five seconds of dwell, no frequencies. */
    public static final SectionSettings DEFAULT = new SectionSettings(
            DISPATCH_SIGNAL, 5, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, DEFAULT_SPLASH, 0, 0);

    /**
     * Every with-method and both readers go through here, so out-of-range input is clamped rather
     * than rejected: dwell 0 becomes 1, dwell 90 becomes 60, splash -5 becomes 0.
     */
    public SectionSettings {
        // Normalised here, once, so every reader sees values in range.
        dispatch = Math.floorMod(dispatch, DISPATCH_MODES);
        dwellSeconds = Math.max(MIN_DWELL, Math.min(MAX_DWELL, dwellSeconds));
        in1 = single(in1);
        in2 = single(in2);
        out1 = single(out1);
        out2 = single(out2);
        splash = Math.max(0, Math.min(100, splash));
        paid = paid & 0b1111;
        flags = flags & 0b111;
        // A paid slot with no frequency in it is not paid for anything. Strip it here, where the
        // bit lives, so nothing ever has to ask.
        for (int slot = 0; slot < 4; slot++) {
            // Runs after single() has replaced null with EMPTY, so isEmpty() is never called on
            // null.
            ItemStack s = slot == 0 ? in1 : slot == 1 ? in2 : slot == 2 ? out1 : out2;
            if (s.isEmpty()) paid &= ~(1 << slot);
        }
    }

    public SectionSettings withDispatch(int newDispatch, int newDwell) {
        return new SectionSettings(newDispatch, newDwell, in1, in2, out1, out2, splash, paid, flags);
    }

    /** Replaces one frequency slot and sets or clears its paid bit. */
    public SectionSettings withSlot(int slot, ItemStack stack, boolean isPaid) {
        // slot must be 0..3; anything else throws ArrayIndexOutOfBoundsException. An empty stack
        // with isPaid true still ends up unpaid, because the constructor strips the bit.
        ItemStack[] s = {in1, in2, out1, out2};
        s[slot] = stack;
        int p = isPaid ? paid | (1 << slot) : paid & ~(1 << slot);
        return new SectionSettings(dispatch, dwellSeconds, s[0], s[1], s[2], s[3], splash, p, flags);
    }

    /** Whether this slot is paid. A slot with no frequency never is. */
    public boolean paid(int slot) {
        // slot is not range-checked: 4 and above test bits the constructor has already cleared, so
        // they read false.
        return (paid & (1 << slot)) != 0;
    }

    /** The items of every paid slot, as copies. */
    public List<ItemStack> paidItems() {
        List<ItemStack> out = new ArrayList<>();
        // Copies, so callers can change the returned stacks without touching these settings.
        for (int slot = 0; slot < 4; slot++) if (paid(slot)) out.add(frequency(slot).copy());
        return out;
    }

    public SectionSettings withSplash(int newSplash) {
        return new SectionSettings(dispatch, dwellSeconds, in1, in2, out1, out2, newSplash, paid, flags);
    }

    public SectionSettings withFlags(int newFlags) {
        return new SectionSettings(dispatch, dwellSeconds, in1, in2, out1, out2, splash, paid, newFlags);
    }

    public boolean muted() {
        return (flags & FLAG_MUTED) != 0;
    }

    public boolean snow() {
        return (flags & FLAG_SNOW) != 0;
    }

    public boolean holds() {
        return (flags & FLAG_HOLD) != 0;
    }

    /** Whether either input slot is set. */
    public boolean hasInput() {
        return !in1.isEmpty() || !in2.isEmpty();
    }

    public boolean hasOutput() {
        return !out1.isEmpty() || !out2.isEmpty();
    }

    public boolean waitsForSignal() {
        return dispatch == DISPATCH_SIGNAL || dispatch == DISPATCH_EITHER;
    }

    public boolean usesTimer() {
        return dispatch == DISPATCH_TIMER || dispatch == DISPATCH_EITHER;
    }

    /**
     * Any slot other than 0..2, negative ones included, falls to out2.
     */
    public ItemStack frequency(int slot) {
        return switch (slot) {
            case 0 -> in1;
            case 1 -> in2;
            case 2 -> out1;
            default -> out2;
        };
    }

    /* NBT. */

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        // Written values are already normalised; read() sends them back through the constructor,
        // so clamping is applied again on load.
        tag.putInt("Dispatch", dispatch);
        tag.putInt("Dwell", dwellSeconds);
        tag.putInt("Splash", splash);
        tag.putInt("Paid", paid);
        tag.putInt("Flags", flags);
        writeFreq(tag, "In1", in1);
        writeFreq(tag, "In2", in2);
        writeFreq(tag, "Out1", out1);
        writeFreq(tag, "Out2", out2);
        return tag;
    }

    public static SectionSettings read(CompoundTag tag) {
        // A missing or empty tag means the defaults; a partial tag fills each missing key with its
        // default below.
        if (tag == null || tag.isEmpty()) return DEFAULT;
        return new SectionSettings(
                tag.getIntOr("Dispatch", DISPATCH_SIGNAL),
                tag.getIntOr("Dwell", 5),
                readFreq(tag, "In1"),
                readFreq(tag, "In2"),
                readFreq(tag, "Out1"),
                readFreq(tag, "Out2"),
                tag.getIntOr("Splash", DEFAULT_SPLASH),
                tag.getIntOr("Paid", 0),
                tag.getIntOr("Flags", 0));
    }

    private static void writeFreq(CompoundTag tag, String key, ItemStack stack) {
        // An empty slot writes no key, and readFreq maps a missing key to EMPTY.
        if (stack.isEmpty()) return;
        // Only the item id and dye colour are kept; every other component and the count are
        // dropped, so a frequency only matches by item and colour.
        tag.putString(key, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        DyedItemColor dye = stack.get(DataComponents.DYED_COLOR);
        if (dye != null) tag.putInt(key + "Dye", dye.rgb());
    }

    private static ItemStack readFreq(CompoundTag tag, String key) {
        String id = tag.getStringOr(key, "");
        if (id.isEmpty()) return ItemStack.EMPTY;
        // An unparsable id, or one resolving to air, is taken as an empty slot instead of failing
        // the whole read.
        Identifier ident = Identifier.tryParse(id);
        if (ident == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(ident);
        if (item == null || item == Items.AIR) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        if (tag.contains(key + "Dye")) {
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(tag.getIntOr(key + "Dye", -1)));
        }
        return stack;
    }

    public void writeBuf(RegistryFriendlyByteBuf buf) {
        // Field order must match readBuf exactly: dispatch, dwell, four slots, splash, paid,
        // flags.
        buf.writeVarInt(dispatch);
        buf.writeVarInt(dwellSeconds);
        for (int slot = 0; slot < 4; slot++) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, frequency(slot));
        buf.writeVarInt(splash);
        buf.writeVarInt(paid);
        buf.writeVarInt(flags);
    }

    public static SectionSettings readBuf(RegistryFriendlyByteBuf buf) {
        int dispatch = buf.readVarInt();
        int dwell = buf.readVarInt();
        ItemStack[] s = new ItemStack[4];
        for (int slot = 0; slot < 4; slot++) s[slot] = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        // Java evaluates arguments left to right, so the three readVarInt calls return splash,
        // paid and flags in write order.
        return new SectionSettings(dispatch, dwell, s[0], s[1], s[2], s[3], buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    /** A frequency is one item: a copy with its count set to 1, or EMPTY. */
    private static ItemStack single(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }
}
