// Stand-in for Flywheel's TransformedInstance: a coloured, lit instance placed by a full pose matrix.
package com.zurrtum.create.client.flywheel.lib.instance;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.flywheel.api.instance.InstanceHandle;
import com.zurrtum.create.client.flywheel.api.instance.InstanceType;

import org.joml.Matrix4f;

public class TransformedInstance extends ColoredLitOverlayInstance {
    public final Matrix4f pose = new Matrix4f();

    public TransformedInstance(InstanceType<? extends TransformedInstance> type, InstanceHandle handle) {
        super(type, handle);
    }

    public TransformedInstance setTransform(PoseStack stack) {
        pose.set(stack.last().pose());
        return this;
    }

    public TransformedInstance mul(PoseStack.Pose other) {
        pose.mul(other.pose());
        return this;
    }

    /** Collapses the instance to a point, hiding it. */
    public TransformedInstance setZeroTransform() {
        pose.zero();
        return this;
    }

    @Override
    public TransformedInstance light(int light) {
        super.light(light);
        return this;
    }
}
