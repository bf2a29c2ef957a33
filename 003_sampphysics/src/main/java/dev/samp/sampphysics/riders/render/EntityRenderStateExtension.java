package dev.samp.sampphysics.riders.render;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * What an entity's render state carries for pods: the turn of the pod it rides and its shadow on pods.
 */
public interface EntityRenderStateExtension {
    @Nullable
    Quaternionf sampphysics$podTurn();

    void sampphysics$setPodTurn(@Nullable Quaternionf turn);

    List<ShadowVertex> sampphysics$podShadow();

    void sampphysics$setPodShadow(List<ShadowVertex> shadow);
}
