package dev.samp.sampphysics.geometry;

import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.PoseCopy;

/**
 * The library's own pose: a {@link PoseCopy} whose set returns the pose itself.
 */
public class Pose extends PoseCopy {
    public Pose() {
    }

    public Pose(final PodPose other) {
        set(other);
    }

    @Override
    public Pose set(final PodPose other) {
        super.set(other);
        return this;
    }
}
