package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.api.ServerPod;

/**
 * A block entity that acts on the pod it is on, once each server tick before the physics steps.
 */
public interface ActingBlockEntity {
    void sampphysics$tickOnPod(ServerPod pod);
}
