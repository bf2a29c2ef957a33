// Stand-in for Flywheel's ColoredLitOverlayInstance: an instance with a colour, packed light and overlay.
package com.zurrtum.create.client.flywheel.lib.instance;

import com.zurrtum.create.client.flywheel.api.instance.Instance;
import com.zurrtum.create.client.flywheel.api.instance.InstanceHandle;
import com.zurrtum.create.client.flywheel.api.instance.InstanceType;

public class ColoredLitOverlayInstance implements Instance {
    protected final InstanceType<?> type;
    protected final InstanceHandle handle;
    public byte red = (byte) 0xFF;
    public byte green = (byte) 0xFF;
    public byte blue = (byte) 0xFF;
    public byte alpha = (byte) 0xFF;
    public int light;
    /**
     * Starts at 0 in this stub, unlike Flywheel, which starts it at OverlayTexture.NO_OVERLAY.
     */
    public int overlay;

    public ColoredLitOverlayInstance(InstanceType<? extends ColoredLitOverlayInstance> type, InstanceHandle handle) {
        this.type = type;
        this.handle = handle;
    }

    @Override
    public InstanceHandle handle() {
        return handle;
    }

    public ColoredLitOverlayInstance light(int light) {
        this.light = light;
        return this;
    }
}
