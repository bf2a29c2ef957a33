package dev.samp.sampphysics.pod;

/**
 * Why a pod left its level.
 */
public enum RemovalKind {
    /** Gone for good, with its blocks and kept links. */
    REMOVED,
    /** Its level closed; it comes back when the level loads again. */
    UNLOADED
}
