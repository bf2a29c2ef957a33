// Stand-in for Flywheel's Instance: one drawn copy of a model, with its own per-instance data.
package com.zurrtum.create.client.flywheel.api.instance;

public interface Instance {
    InstanceHandle handle();

    default void setChanged() {
        handle().setChanged();
    }

    default void delete() {
        handle().setDeleted();
    }
}
