package dev.samp.sampcoasters.client.item;

import com.zurrtum.create.client.catnip.lang.FontHelper;
import com.zurrtum.create.client.foundation.item.ItemDescription;
import com.zurrtum.create.client.foundation.item.TooltipModifier;

import dev.samp.sampcoasters.SampCoasters;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.item.Item;

/**
 * Registers the Create tooltip modifier so you can hold {@code [⬜ Shift]} on the balloon item to show its
 * long-form description via {@link ItemDescription}.
 */
@Environment(EnvType.CLIENT)
public final class BalloonItemTooltips {

    private BalloonItemTooltips() {}

    /**
     * Called once during client setup; it reads the balloon's registry entry, so the item must
     * already be registered by then.
     */
    public static void register() {
        Item balloon = SampCoasters.RED_BALLOON.get();
        // Key and modifier use the same item instance, so the description is tied to exactly the
        // item it decorates.
        TooltipModifier.REGISTRY.register(
            balloon,
            new ItemDescription.Modifier(balloon, FontHelper.Palette.STANDARD_CREATE));
    }
}
