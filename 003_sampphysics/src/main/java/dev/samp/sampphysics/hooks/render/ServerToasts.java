/*
 * Gives the integrated server three failure toasts, each handing the server's own Minecraft
 * client, a problem category, a message key, a world position and a follow-up key to
 * PodToasts.show. Load and save failures take the position they are given and point the player to
 * the log; physics failures read the pod's current pose position and say that recovery is being
 * attempted.
 */
package dev.samp.sampphysics.hooks.render;

import dev.samp.sampphysics.client.PodToasts;
import dev.samp.sampphysics.client.ProblemToasts;
import dev.samp.sampphysics.client.ServerToastExtra;
import dev.samp.sampphysics.pod.LivePod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Shows pop-up messages when pod loading, saving or physics fails, and mixes
 * {@link ServerToastExtra} into Minecraft’s {@link IntegratedServer}.
 */
@Mixin(IntegratedServer.class)
public abstract class ServerToasts implements ServerToastExtra {
    /**
     * Shadowed from IntegratedServer so every toast goes to the client that owns this server.
     */
    @Shadow
    @Final
    private Minecraft minecraft;

    @Override
    public void sampphysics$toastLoadFailure(final Vector3dc where) {
        PodToasts.show(this.minecraft, ProblemToasts.LOAD_PROBLEM, "pod.toast.loadFailure", where, "pod.toast.checkLog");
    }

    @Override
    public void sampphysics$toastSaveFailure(final Vector3dc where) {
        PodToasts.show(this.minecraft, ProblemToasts.SAVE_PROBLEM, "pod.toast.saveFailure", where, "pod.toast.checkLog");
    }

    @Override
    public void sampphysics$toastPhysicsFailure(final LivePod pod) {
        PodToasts.show(
            this.minecraft,
            ProblemToasts.PHYSICS_PROBLEM,
            "pod.toast.physicsFailure",
            pod.pose().position(),
            "pod.toast.attemptingRecovery"
        );
    }
}
