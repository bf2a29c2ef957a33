// Stand-in for Flywheel's InstanceHandle: the instancer's side of one instance.
package com.zurrtum.create.client.flywheel.api.instance;

public interface InstanceHandle {
    void setChanged();

    void setDeleted();

    void setVisible(boolean visible);

    boolean isVisible();
}
