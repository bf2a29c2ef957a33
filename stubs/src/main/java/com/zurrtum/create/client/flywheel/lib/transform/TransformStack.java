// Stand-in for Flywheel's TransformStack: wraps a PoseStack for chained transforms.
package com.zurrtum.create.client.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;

public final class TransformStack {
    public static PoseTransformStack of(PoseStack stack) {
        return new PoseTransformStack(stack);
    }
}
