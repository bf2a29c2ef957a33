// Stand-in for Create's catnip AnimationTickHolder: the client's partial tick for animations.
package com.zurrtum.create.client.catnip.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.LevelAccessor;

public class AnimationTickHolder {
    public static float getPartialTicks() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** The partial tick for animations in {@code level}; every level here runs on the client's clock. */
    public static float getPartialTicks(LevelAccessor level) {
        return getPartialTicks();
    }
}
