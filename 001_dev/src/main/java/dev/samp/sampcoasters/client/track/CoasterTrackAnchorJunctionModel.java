/*
 * Declares the identifiers and partial models for the three junction plate pieces: the default
 * plate, the chain-lift plate and the chain-lift end piece. The class holds only constants and
 * cannot be instantiated, so it serves purely as a shared lookup for renderers.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.Identifier;

/**
 * Junction plate models at bezier ends on an anchorpoint.
 */
public final class CoasterTrackAnchorJunctionModel {

    /**
     * Default junction plate (models/block/track/coaster_track/track_anchorpoint_connection.json).
     */
    public static final Identifier TRACK_ANCHORPOINT_CONNECTION_RL = Identifier.fromNamespaceAndPath(
        "sampcoasters",
        "block/track/coaster_track/track_anchorpoint_connection"
    );

    /**
     * Chain-lift variant of the junction plate.
     */
    public static final Identifier TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT_RL = Identifier.fromNamespaceAndPath(
        "sampcoasters",
        "block/track/coaster_track/track_anchorpoint_connection_chainlift"
    );

    /**
     * End piece of the chain-lift junction plate.
     */
    public static final Identifier TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT_END_RL = Identifier.fromNamespaceAndPath(
        "sampcoasters",
        "block/track/coaster_track/track_anchorpoint_connection_chainlift_end"
    );

    /**
     * Each partial wraps the matching identifier above and is created once when the class loads.
     */
    public static final PartialModel TRACK_ANCHORPOINT_CONNECTION = PartialModel.of(TRACK_ANCHORPOINT_CONNECTION_RL);
    public static final PartialModel TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT = PartialModel.of(TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT_RL);
    public static final PartialModel TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT_END = PartialModel.of(TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT_END_RL);

    private CoasterTrackAnchorJunctionModel() {}
}
