/*
 * Attaches Create's shift-to-expand long description to the rivet item on the client, with its
 * text drawn in the standard Create palette.
 */
package dev.samp.sampcoasters.client.item;

import com.zurrtum.create.client.catnip.lang.FontHelper;
import com.zurrtum.create.client.foundation.item.ItemDescription;
import com.zurrtum.create.client.foundation.item.TooltipModifier;

import dev.samp.sampcoasters.SampCoasters;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.item.Item;

/**
 * Registers the Create long-form tooltip for the rivet item.
 */
@Environment(EnvType.CLIENT)
public final class RivetItemTooltips {

    /**
     * Private constructor, so the class only serves its static register method.
     */
    private RivetItemTooltips() {
    }

    public static void register() {
        Item rivet = SampCoasters.RIVET.get();
        // The rivet is both the registry key and the modifier's own item, so the description is
        // tied to that item alone.
        TooltipModifier.REGISTRY.register(
            rivet,
            new ItemDescription.Modifier(rivet, FontHelper.Palette.STANDARD_CREATE));
    }
}
