/*
 * Connects this mod to Create's Ponder system. Scenes come from CoastersPonderScenes, each level
 * restore is handed to CoasterPonderRestore, and TrackBlock variants of the coaster track material
 * are kept out of the Ponder index. No tags or shared text are registered.
 */
package dev.samp.sampcoasters.ponder;

import com.zurrtum.create.client.foundation.ponder.CreatePonderPlugin;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.api.registration.IndexExclusionHelper;
import com.zurrtum.create.client.ponder.api.registration.PonderSceneRegistrationHelper;
import com.zurrtum.create.client.ponder.api.registration.PonderTagRegistrationHelper;
import com.zurrtum.create.client.ponder.api.registration.SharedTextRegistrationHelper;
import com.zurrtum.create.content.trains.track.TrackBlock;

import dev.samp.sampcoasters.SampCoastersBlocks;

import net.minecraft.resources.Identifier;

public class CoastersPonderPlugin extends CreatePonderPlugin {

    @Override
    public String getModId() {
        // The same namespace used by the ponder track schematic identifier.
        return "sampcoasters";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<Identifier> helper) {
        CoastersPonderScenes.register(helper);
    }

    @Override
    public void registerTags(PonderTagRegistrationHelper<Identifier> helper) {
    }

    @Override
    public void registerSharedText(SharedTextRegistrationHelper helper) {
    }

    @Override
    public void onPonderLevelRestore(PonderLevel ponderLevel) {
        // Restores go to CoasterPonderRestore, the same class whose anchor NBT cache the undye
        // particle instruction reads first.
        CoasterPonderRestore.onLevelRestore(ponderLevel);
    }

    @Override
    public void indexExclusions(IndexExclusionHelper helper) {
        // Keeps coaster-material TrackBlock variants out of the index.
        helper.excludeBlockVariants(TrackBlock.class, SampCoastersBlocks.COASTER_TRACK_MATERIAL.get());
    }
}
