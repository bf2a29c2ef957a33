package dev.samp.sampphysics.hooks.render;

import dev.samp.sampphysics.riders.render.EntityRenderStateExtension;
import dev.samp.sampphysics.riders.render.ShadowVertex;

import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Keeps extra information on every entity's render state so it can pass through
 * Minecraft’s rendering pipeline. This adds a place for the pod turn rotation and
 * the pod shadow vertices, so an entity's render state carries its own values.
 */
@Mixin(EntityRenderState.class)
public abstract class RenderStateExtras implements EntityRenderStateExtension {
    /**
     * Null until a pod turn is set; readers must handle a missing turn.
     */
    @Unique
    private @Nullable Quaternionf sampphysics$podTurn;
    @Unique
    private List<ShadowVertex> sampphysics$podShadow = List.of();

    @Override
    public @Nullable Quaternionf sampphysics$podTurn() {
        return this.sampphysics$podTurn;
    }

    @Override
    public void sampphysics$setPodTurn(final @Nullable Quaternionf turn) {
        this.sampphysics$podTurn = turn;
    }

    @Override
    public List<ShadowVertex> sampphysics$podShadow() {
        return this.sampphysics$podShadow;
    }

    @Override
    public void sampphysics$setPodShadow(final List<ShadowVertex> shadow) {
        this.sampphysics$podShadow = shadow;
    }
}
