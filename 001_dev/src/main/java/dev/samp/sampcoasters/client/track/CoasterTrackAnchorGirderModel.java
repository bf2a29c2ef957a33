/*
 * Picks which girder model to draw for an anchorpoint. The chain-lift variant is chosen only when
 * the block entity at that position is an anchorpoint that reports a chain-lift shaft; every other
 * case gets the plain girder.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * Support girder for the span from the anchorpoint block to the junction plate.
 */
public final class CoasterTrackAnchorGirderModel {

    private CoasterTrackAnchorGirderModel() {}

    /**
     * Resource identifier of the plain girder model.
     */
    public static final Identifier TRACK_ANCHORPOINT_GIRDER_RL = Identifier.fromNamespaceAndPath(
        "sampcoasters",
        "block/track/coaster_track/track_anchorpoint_girder"
    );

    /**
     * Girder variant with a chain-lift shaft; used when {@link CoasterAnchorpointBlockEntity#hasChainLiftShaft()}.
     */
    public static final Identifier TRACK_ANCHORPOINT_GIRDER_CHAINLIFT_RL = Identifier.fromNamespaceAndPath(
        "sampcoasters",
        "block/track/coaster_track/track_anchorpoint_girder_chainlift"
    );

    /**
     * Partial models are built once when the class loads and then shared by all callers.
     */
    public static final PartialModel TRACK_ANCHORPOINT_GIRDER = PartialModel.of(TRACK_ANCHORPOINT_GIRDER_RL);
    public static final PartialModel TRACK_ANCHORPOINT_GIRDER_CHAINLIFT = PartialModel.of(TRACK_ANCHORPOINT_GIRDER_CHAINLIFT_RL);

    public static PartialModel partialForAnchor(Level level, BlockPos anchorPos) {
        // A missing block entity, or one of another type, fails the pattern match and falls
        // through to the plain girder.
        if (level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity anchor && anchor.hasChainLiftShaft()) {
            return TRACK_ANCHORPOINT_GIRDER_CHAINLIFT;
        }
        return TRACK_ANCHORPOINT_GIRDER;
    }
}
