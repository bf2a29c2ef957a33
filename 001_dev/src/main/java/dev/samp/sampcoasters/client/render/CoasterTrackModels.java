/*
 * Resolves the Flywheel model for each coaster track part. A positive variant asks
 * TrackMaterialModels for a material-specific model built from the base partial. Any other
 * variant, or a missing material model, falls back to the flat chunk of the base partial. Ties
 * pass alongTrack false, and the three segment parts pass true.
 */
package dev.samp.sampcoasters.client.render;

import com.zurrtum.create.client.flywheel.api.model.Model;
import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;
import com.zurrtum.create.client.foundation.render.SpecialModels;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.resources.Identifier;

/**
 * Coaster-track chunk models: the tie and the bent segment parts.
 */
public final class CoasterTrackModels {

    public static final PartialModel TIE =
        PartialModel.of(id("block/track/coaster_track/tie"));
    public static final PartialModel SEGMENT_LEFT =
        PartialModel.of(id("block/track/coaster_track/segment_left"));
    public static final PartialModel SEGMENT_RIGHT =
        PartialModel.of(id("block/track/coaster_track/segment_right"));
    public static final PartialModel SEGMENT_CENTER_BEAM =
        PartialModel.of(id("block/track/coaster_track/segment_center_beam"));

    private CoasterTrackModels() {}

    /**
     * Calling this forces class initialisation, so the four partial models exist from then on.
     */
    public static void init() {
    }

    public static Model tie(CoasterAnchorpointBlockEntity be, int variant) {
        return pick(TIE, be, variant, false);
    }

    public static Model beam(CoasterAnchorpointBlockEntity be, int variant) {
        return pick(SEGMENT_CENTER_BEAM, be, variant, true);
    }

    public static Model left(CoasterAnchorpointBlockEntity be, int variant) {
        return pick(SEGMENT_LEFT, be, variant, true);
    }

    public static Model right(CoasterAnchorpointBlockEntity be, int variant) {
        return pick(SEGMENT_RIGHT, be, variant, true);
    }

    private static Model pick(PartialModel base, CoasterAnchorpointBlockEntity be, int variant, boolean alongTrack) {
        // be.trackMaterial is only consulted for positive variants, so variant 0 never reaches it.
        Model material = variant > 0 ? TrackMaterialModels.get(base, be.trackMaterial(variant), alongTrack) : null;
        return material != null ? material : SpecialModels.flatChunk(base);
    }

    /**
     * All part paths resolve in the sampcoasters namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("sampcoasters", path);
    }
}
