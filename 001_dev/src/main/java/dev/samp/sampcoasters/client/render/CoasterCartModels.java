package dev.samp.sampcoasters.client.render;

import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.Identifier;

/**
 * Flywheel {@link PartialModel} handles for the coaster cart's bottom and
 * wheel axis, under the {@code sampcoasters:} namespace.
 */
public final class CoasterCartModels {

    /**
     * Partial models must be created before model loading; init exists so callers can force this
     * class to load early.
     */
    public static final PartialModel BOTTOM = PartialModel.of(
            Identifier.fromNamespaceAndPath("sampcoasters", "block/coaster_cart_bottom"));
    public static final PartialModel WHEEL_AXIS = PartialModel.of(
            Identifier.fromNamespaceAndPath("sampcoasters", "block/coaster_cart_wheel_axis"));

    private CoasterCartModels() {}

    /** Loads the class so the partial models above are created. */
    public static void init() {}
}
