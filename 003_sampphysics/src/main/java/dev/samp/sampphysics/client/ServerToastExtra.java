package dev.samp.sampphysics.client;

import dev.samp.sampphysics.pod.LivePod;

import org.joml.Vector3dc;

/**
 * A server in the player's own game, which tells her of pod problems with toasts.
 */
public interface ServerToastExtra {
    void sampphysics$toastLoadFailure(Vector3dc where);

    void sampphysics$toastSaveFailure(Vector3dc where);

    void sampphysics$toastPhysicsFailure(LivePod pod);
}
