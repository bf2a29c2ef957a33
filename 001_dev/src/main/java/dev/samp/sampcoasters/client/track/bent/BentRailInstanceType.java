package dev.samp.sampcoasters.client.track.bent;

import com.zurrtum.create.client.flywheel.api.instance.InstanceHandle;
import com.zurrtum.create.client.flywheel.api.instance.InstanceType;

/** Flywheel instance type of {@link BentRailInstance}, the rail segments bent along a curve. */
public final class BentRailInstanceType implements InstanceType<BentRailInstance> {

    public static final BentRailInstanceType INSTANCE = new BentRailInstanceType();

    private BentRailInstanceType() {
    }

    @Override
    public BentRailInstance create(InstanceHandle handle) {
        return new BentRailInstance(this, handle);
    }
}
