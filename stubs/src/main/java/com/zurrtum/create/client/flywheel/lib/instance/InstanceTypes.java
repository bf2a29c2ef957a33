// Stand-in for Flywheel's InstanceTypes: the built-in instance types.
package com.zurrtum.create.client.flywheel.lib.instance;

import com.zurrtum.create.client.flywheel.api.instance.InstanceType;

public final class InstanceTypes {
    /**
     * Only type here; Flywheel also has ORIENTED and POSED.
     */
    public static final InstanceType<TransformedInstance> TRANSFORMED = new InstanceType<>() {
        @Override
        public TransformedInstance create(com.zurrtum.create.client.flywheel.api.instance.InstanceHandle handle) {
            return new TransformedInstance(this, handle);
        }
    };
}
