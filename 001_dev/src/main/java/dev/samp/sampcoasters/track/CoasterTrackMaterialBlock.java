/*
 * Makes a TrackBlock for one given TrackMaterial; it adds nothing beyond handing the properties
 * and material to the parent constructor.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.TrackBlock;
import com.zurrtum.create.content.trains.track.TrackMaterial;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** {@link TrackBlock} for a given coaster {@link TrackMaterial}. */
public final class CoasterTrackMaterialBlock extends TrackBlock {
    public CoasterTrackMaterialBlock(final BlockBehaviour.Properties properties, final TrackMaterial material) {
        super(properties, material);
    }
}
