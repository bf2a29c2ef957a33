package dev.samp.sampcoasters.physics;

import dev.samp.sampphysics.api.ServerPod;

/**
 * Refreshes a pod's cached bounding box when its zone has used blocks.
 */
public final class FreshBounds {

    private FreshBounds() {}

    public static void settle(ServerPod sub) {
        // When usedBlocks() is null, the cached box is left as it is.
        if (sub.zone().usedBlocks() != null) sub.refreshBox();
    }
}
