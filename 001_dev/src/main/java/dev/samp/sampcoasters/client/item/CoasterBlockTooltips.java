/*
 * Attaches Create's item-description tooltip, in Create's standard palette, to the coaster track,
 * anchor point, cart, every powered-track item and both seat items.
 */
package dev.samp.sampcoasters.client.item;

import com.zurrtum.create.client.catnip.lang.FontHelper;
import com.zurrtum.create.client.foundation.item.ItemDescription;
import com.zurrtum.create.client.foundation.item.TooltipModifier;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.wiring.registry.RegisteredItem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.item.Item;

/** Description tooltips for the coaster items, via Create's own {@link ItemDescription.Modifier}. */
@Environment(EnvType.CLIENT)
public final class CoasterBlockTooltips {
    private CoasterBlockTooltips() {
    }

    public static void register() {
        reg(SampCoasters.COASTER_TRACK.get());
        reg(SampCoasters.COASTER_ANCHORPOINT.get());
        reg(SampCoasters.COASTER_CART.get());
        // Powered track items come from a list, so each registered variant gets a tooltip without
        // being named here.
        for (RegisteredItem<PoweredTrackItem> p : SampCoasters.poweredTrackItems()) reg(p.get());
        // Seat items.
        reg(SampSeats.LAP_BAR_SEAT_ITEM.get());
        reg(SampSeats.HARNESS_SEAT_ITEM.get());
    }

    private static void reg(Item item) {
        // Each item gets its own Modifier built for that item.
        TooltipModifier.REGISTRY.register(item, new ItemDescription.Modifier(item, FontHelper.Palette.STANDARD_CREATE));
    }
}
