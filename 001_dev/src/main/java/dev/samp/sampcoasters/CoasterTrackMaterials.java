/*
 * Declares the coaster track material with the id sampcoasters:coaster_track; its block is fetched
 * through a supplier, so it is resolved only when the supplier is called.
 */
package dev.samp.sampcoasters;

import com.zurrtum.create.content.trains.track.TrackMaterial;

import net.minecraft.resources.Identifier;

public final class CoasterTrackMaterials {
    public static final TrackMaterial COASTER = new TrackMaterial(
            Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track"),
            () -> SampCoastersBlocks.COASTER_TRACK_MATERIAL.get()
    );

    private CoasterTrackMaterials() {
    }
}
