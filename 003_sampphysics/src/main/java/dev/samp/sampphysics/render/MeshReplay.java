package dev.samp.sampphysics.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.jetbrains.annotations.Nullable;

/**
 * Draws one retained side list each frame under the frame's pose.
 */
final class MeshReplay implements SubmitNodeCollector.CustomGeometryRenderer {

    /** Shared scratch: the frame pose is rebuilt on every replay. */
    private static final PoseStack FRAME = new PoseStack();

    private final KeptSides sides;

    /** Set when a replay threw; later replays are skipped. */
    private Throwable failure;

    MeshReplay(KeptSides sides) {
        this.sides = sides;
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer into) {
        // Once a replay has thrown, this list is never drawn again. The owner reads the cause
        // through failure().
        if (failure != null) {
            return;
        }
        long start = System.nanoTime();
        try {
            replay(pose, into);
        } catch (Throwable t) {
            failure = t;
        }
        RenderStats.replayed(System.nanoTime() - start);
    }

    /** The failure that stopped this replay, or null while it replays clean. */
    @Nullable Throwable failure() {
        return failure;
    }

    void replay(PoseStack.Pose pose, VertexConsumer into) {
        // FRAME is shared by every replay, so replays must not overlap.
        FRAME.setIdentity();
        FRAME.mulPose(pose.pose());
        sides.replay(FRAME.last(), into);
    }
}
