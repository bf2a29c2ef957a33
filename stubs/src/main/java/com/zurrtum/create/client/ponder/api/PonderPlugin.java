// Stand-in for Ponder's PonderPlugin: a mod's Ponder scenes, tags and index rules.
package com.zurrtum.create.client.ponder.api;

import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.api.registration.IndexExclusionHelper;
import com.zurrtum.create.client.ponder.api.registration.PonderSceneRegistrationHelper;
import com.zurrtum.create.client.ponder.api.registration.PonderTagRegistrationHelper;
import com.zurrtum.create.client.ponder.api.registration.SharedTextRegistrationHelper;

import net.minecraft.resources.Identifier;

public interface PonderPlugin {
    String getModId();

    default void registerScenes(PonderSceneRegistrationHelper<Identifier> helper) {
    }

    default void registerTags(PonderTagRegistrationHelper<Identifier> helper) {
    }

    default void registerSharedText(SharedTextRegistrationHelper helper) {
    }

    default void onPonderLevelRestore(PonderLevel ponderLevel) {
    }

    default void indexExclusions(IndexExclusionHelper helper) {
    }
}
