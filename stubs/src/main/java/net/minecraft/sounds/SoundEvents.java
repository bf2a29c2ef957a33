// Stand-in for Minecraft's SoundEvents: the vanilla sounds the project plays, registered in SOUND_EVENT.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only the sounds listed here are registered in this stub, unlike the game, whose class registers
 * every vanilla sound.
 */
public final class SoundEvents {
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("block.iron_trapdoor.close").value();
    public static final SoundEvent IRON_TRAPDOOR_OPEN = register("block.iron_trapdoor.open").value();
    public static final SoundEvent WOOL_PLACE = register("block.wool.place").value();
    public static final SoundEvent ITEM_FRAME_ROTATE_ITEM = register("entity.item_frame.rotate_item").value();
    public static final SoundEvent ITEM_FRAME_ADD_ITEM = register("entity.item_frame.add_item").value();
    public static final SoundEvent ITEM_FRAME_BREAK = register("entity.item_frame.break").value();
    public static final SoundEvent DYE_USE = register("item.dye.use").value();
    public static final SoundEvent CHAIN_BREAK = register("block.chain.break").value();
    public static final SoundEvent SNOW_BREAK = register("block.snow.break").value();
    public static final SoundEvent SLIME_BLOCK_PLACE = register("block.slime_block.place").value();
    public static final SoundEvent SHEEP_SHEAR = register("entity.sheep.shear").value();
    public static final SoundEvent POWDER_SNOW_BREAK = register("block.powder_snow.break").value();
    public static final SoundEvent PISTON_EXTEND = register("block.piston.extend").value();
    public static final SoundEvent LEVER_CLICK = register("block.lever.click").value();
    public static final SoundEvent HONEYCOMB_WAX_ON = register("item.honeycomb.wax_on").value();
    public static final SoundEvent AXE_WAX_OFF = register("item.axe.wax_off").value();
    public static final SoundEvent GRINDSTONE_USE = register("block.grindstone.use").value();
    public static final SoundEvent GENERIC_SPLASH = register("entity.generic.splash").value();
    public static final SoundEvent ENDER_EYE_DEATH = register("entity.ender_eye.death").value();
    public static final SoundEvent BEACON_POWER_SELECT = register("block.beacon.power_select").value();
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = register("block.note_block.bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = register("block.note_block.chime");

    private SoundEvents() {}

    // Loads this class, so its sounds are registered.
    public static void bootstrap() {}

    private static Holder.Reference<SoundEvent> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
