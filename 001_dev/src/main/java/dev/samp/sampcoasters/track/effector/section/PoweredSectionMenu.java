package dev.samp.sampcoasters.track.effector.section;

import com.zurrtum.create.api.registry.CreateRegistries;
import com.zurrtum.create.foundation.gui.menu.GhostItemMenu;
import com.zurrtum.create.foundation.gui.menu.MenuType;
import com.zurrtum.create.foundation.utility.IInteractionChecker;
import com.zurrtum.create.infrastructure.items.ItemStackHandler;

import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.effector.AnchorMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container for one {@link PoweredSection}'s in-world GUI. STATION shows four ghost slots
 * (in #1/#2, out #1/#2), SENSOR two (mapped to the out #1/#2 settings slots), other modes none.
 * Ghost frequencies live in the section's {@code in1}/{@code in2}/{@code out1}/{@code out2}
 * settings slots and are saved on the server as they change.
 *
 * Ghost clicks are handled on the server only when the block entity *and* the section entry both
 * resolve; a plain item placed in a ghost slot is consumed, and a displaced paid ghost goes back
 * to the player.
 *
 * The {@link Target} is the menu's content holder on server and client. Player inventory sits
 * BELOW the panel.
 */
public class PoweredSectionMenu extends GhostItemMenu<PoweredSectionMenu.Target> {

    public static final MenuType<Target> TYPE = PoweredSectionMenu::new;

    public static void register() {
        Registry.register(
                CreateRegistries.MENU_TYPE,
                Identifier.fromNamespaceAndPath("sampcoasters", "powered_section"),
                TYPE);
    }

    public static final int WIDTH = 214;

    /** x of the frequency slot column. */
    public static final int SLOT_X = 150;
    /** STATION row 1: in #1/#2. */
    public static final int STATION_IN_Y = 104;
    /** STATION row 2: out #1/#2. */
    public static final int STATION_OUT_Y = 128;
    /** SENSOR only: the row of its two output slots. */
    public static final int SENSOR_OUT_Y = 50;
    /** inventory position = panel height by mode + margin. */
    public static final int INVENTORY_GAP = 6;

    /** ghost slots the player may use for this mode. */
    public static int linkSlots(AnchorMode mode) {
        // Must agree with ghostCount() and addSlots(): STATION in1, in2, out1, out2; SENSOR out1,
        // out2.
        return mode == AnchorMode.STATION ? 4 : (mode == AnchorMode.SENSOR ? 2 : 0);
    }

    /** panel height per mode. */
    public static int panelHeight(AnchorMode mode) {
        return switch (mode) {
            case STATION -> 176;
            case BRAKE -> 124;
            case SENSOR, SPLASH -> 100;
            default -> 76;
        };
    }

    /** ghost slot ã on-screen position: two per row; for STATION #1/#2 = input row, #3/#4 = output row. */
    public static int ghostX(int ghostIndex) { return SLOT_X + (ghostIndex % 2) * 22; }
    public static int ghostY(AnchorMode mode, int ghostIndex) {
        // SENSOR's two ghosts share one row. For the other modes, indices 0–1 sit on the input row
        // and 2–3 on the output row.
        if (mode == AnchorMode.SENSOR) return SENSOR_OUT_Y;
        return ghostIndex < 2 ? STATION_IN_Y : STATION_OUT_Y;
    }
    /** player inventory, below the panel. */
    public static int inventoryX() { return 19; }
    /**
     * For example, STATION gives 176 + 6 = 182.
     */
    public static int inventoryY(AnchorMode mode) { return panelHeight(mode) + INVENTORY_GAP; }

    public record Target(BlockPos owner, long id, AnchorMode mode, int percent, double length, SectionSettings settings) implements IInteractionChecker {
        public void write(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(owner);
            buf.writeLong(id);
            buf.writeVarInt(mode.ordinal());
            buf.writeVarInt(percent);
            buf.writeDouble(length);
            settings.writeBuf(buf);
        }
        public static Target read(RegistryFriendlyByteBuf buf) {
            BlockPos owner = buf.readBlockPos();
            long id = buf.readLong();
            AnchorMode[] modes = AnchorMode.values();
            AnchorMode mode = modes[Math.floorMod(buf.readVarInt(), modes.length)]; // out-of-range ordinals wrap instead of throwing
            int percent = buf.readVarInt();
            double length = buf.readDouble();
            return new Target(owner, id, mode, percent, length, SectionSettings.readBuf(buf));
        }
        public boolean canPlayerUse(Player player) {
            // On the client this always passes. The server requires edit permission, a coaster
            // anchor at owner, and a section with this id.
            if (!(player.level() instanceof ServerLevel level)) return true;
            return PoweredSectionPayloads.canEdit(player, owner)
                    && level.getBlockEntity(owner) instanceof CoasterAnchorpointBlockEntity a
                    && a.poweredSection(id) != null;
        }
    }

    public PoweredSectionMenu(int id, Inventory inv, Target target) {
        super(TYPE, id, inv, target);
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        Target t = contentHolder;
        // The handler always has four slots. SENSOR fills only 0–1, from out1/out2, and leaves 2–3
        // empty.
        ItemStackHandler handler = new ItemStackHandler(4);
        if (t.mode() == AnchorMode.SENSOR) {
            handler.setItem(0, t.settings().out1().copy());
            handler.setItem(1, t.settings().out2().copy());
        } else {
            for (int i = 0; i < 4; i++) handler.setItem(i, t.settings().frequency(i).copy());
        }
        return handler;
    }

    @Override
    protected void addSlots() {
        AnchorMode mode = contentHolder.mode();
        int slots = linkSlots(mode);
        // Modes without link slots get no slots at all, not even the player inventory.
        if (slots == 0) return; // no frequency slots for this mode
        // Player slots are added first, so they take slot ids 0–35 and the ghosts start at 36.
        // clicked() and quickMoveStack() rely on this.
        addPlayerSlots(inventoryX() + 8, inventoryY(mode) + 18);
        for (int i = 0; i < slots; i++)
            addSlot(new Slot(ghostInventory, i, ghostX(i), ghostY(mode, i)));
    }

    @Override
    protected void saveData(Target target) { /* ghost changes persist as they happen */ }

    private int ghostCount() { return linkSlots(contentHolder.mode()); }

    /** ghost #i ã settings slot (SENSOR maps its two ghosts to the out slots). */
    private int settingsSlot(int ghost) {
        return contentHolder.mode() == AnchorMode.SENSOR ? ghost + 2 : ghost;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        int ghost = slotId - 36;
        // Clicks on ghost slots never reach the default slot handling except for CLONE and THROW.
        // On the client, and for other input types, the click is swallowed.
        if (slotId >= 36 && ghost < ghostCount()) {
            if (input == ContainerInput.CLONE || input == ContainerInput.THROW) {
                super.clicked(slotId, button, input, player);
            } else if (player.level() instanceof ServerLevel
                    && (input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE)) {
                ItemStack carried = getCarried();
                // A shift-click on a ghost clears it. A plain click sets it to the carried stack,
                // or clears it if nothing is carried.
                putIn(ghost, input == ContainerInput.QUICK_MOVE ? ItemStack.EMPTY : carried, carried, player);
            }
            return;
        }
        super.clicked(slotId, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Only player inventory slots move into ghosts. EMPTY is always returned, so no further
        // transfer is attempted.
        if (index >= 36 || !(player.level() instanceof ServerLevel)) return ItemStack.EMPTY;
        ItemStack from = slots.get(index).getItem();
        if (from.isEmpty()) return ItemStack.EMPTY;
        // The stack goes into the first empty ghost. If every ghost is full, nothing happens.
        for (int g = 0; g < ghostCount(); g++) {
            if (!ghostInventory.getItem(g).isEmpty()) continue;
            putIn(g, from, from, player);
            // The source stack may have shrunk, so its slot is flagged as changed.
            slots.get(index).setChanged();
            break;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Set one ghost: store it in the section's settings slot, consume one plain item from the
     * source, refund a displaced paid ghost to the player, then mirror the settings into the ghost
     * inventory. Does nothing if the block entity or the section no longer resolves.
     */
    private void putIn(int ghost, ItemStack incoming, ItemStack source, Player player) {
        if (!(player.level() instanceof ServerLevel level)
                || !(level.getBlockEntity(contentHolder.owner()) instanceof CoasterAnchorpointBlockEntity anchor)) return;
        int index = anchor.poweredSectionIndex(contentHolder.id());
        if (index < 0) return;
        PoweredSection s = anchor.poweredSections().get(index);
        int slot = settingsSlot(ghost);
        ItemStack old = s.settings().frequency(slot);
        boolean oldPaid = s.settings().paid(slot);
        ItemStack stored = ItemStack.EMPTY;
        boolean paid = false;
        if (!incoming.isEmpty()) {
            stored = incoming.copyWithCount(1);
            // Only plain items (no components besides dye colour) are consumed and marked paid. An
            // item carrying other data is copied without being taken.
            paid = plain(incoming);
            if (paid) source.shrink(1);
        }
        // Only a paid ghost is refunded, since a free one consumed nothing. The refund goes to the
        // cursor if it is empty, otherwise back to the player.
        if (!old.isEmpty() && oldPaid) {
            if (getCarried().isEmpty()) setCarried(old.copy());
            else McCompat.giveBack(player, old.copy());
        }
        anchor.setPoweredSection(index, s.withSettings(s.settings().withSlot(slot, stored, paid)));
        SectionSettings now = anchor.poweredSections().get(index).settings();
        // The ghosts are redrawn from the settings actually stored, not from the incoming stack.
        for (int g = 0; g < ghostCount(); g++) ghostInventory.setItem(g, now.frequency(settingsSlot(g)).copy());
        broadcastChanges();
    }

    private static boolean plain(ItemStack stack) {
        // Dye colour is stripped before the check, so dyed items still count as plain.
        ItemStack bare = stack.copyWithCount(1);
        bare.remove(DataComponents.DYED_COLOR);
        return bare.getComponentsPatch().isEmpty();
    }

    @Override
    protected boolean allowRepeats() { return true; }

    @Override
    public boolean stillValid(Player player) { return contentHolder != null && contentHolder.canPlayerUse(player); }
}
