// Stand-in for Flywheel's InstanceType: makes instances of one kind.
package com.zurrtum.create.client.flywheel.api.instance;

public interface InstanceType<I extends Instance> {
    I create(InstanceHandle handle);
}
