package dev.samp.sampphysics.api;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A group of blocks that moves as one. Its blocks live in a zone of its level.
 */
public interface Pod {
    UUID id();

    Level getLevel();

    boolean isRemoved();

    PodZone zone();

    /** Where the pod stands now. */
    PodPose pose();

    /** The pose blended from the last tick's (0) to this tick's (1), written into the copy. */
    PoseCopy poseBetween(double part, PoseCopy into);

    /** How fast a world point moving with the pod goes, in blocks a second. */
    Vec3 velocityAt(Vec3 point);
}
