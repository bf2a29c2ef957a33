package dev.samp.sampcoasters.hooks.ride;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Redirects an absolute player teleport whose destination lies inside a pod zone to the
 * matching world position ({@link PodWorld#toWorld}), keeping movement and rotation.
 * Teleports with relative coordinates, or outside any pod zone, are left unchanged.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class TeleportGuard {

    @Shadow
    public ServerPlayer player;

    /**
     * At HEAD, the returned value replaces the position argument before vanilla uses it.
     */
    @ModifyVariable(method = "teleport(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V",
            at = @At("HEAD"), argsOnly = true)
    private PositionMoveRotation sampcoasters$keepTeleportOutOfZones(
            final PositionMoveRotation change, final PositionMoveRotation original, final Set<Relative> relatives) {
        try {
            // Only absolute positions are checked; any relative axis leaves the teleport alone.
            if (relatives.contains(Relative.X) || relatives.contains(Relative.Y) || relatives.contains(Relative.Z)) return change;
            final Vec3 pos = change.position();
            if (Pods.at(this.player.level(), pos) == null) return change; // destination is outside any pod zone
            // Only the position is converted. Movement and both rotations are copied below
            // unchanged.
            final Vec3 fixed = PodWorld.toWorld(this.player.level(), pos);
            // The Throwable is only created, never thrown. Its stack trace in the log shows which
            // caller issued the teleport.
            CoasterDiag.log("TELEPORT GUARD: player teleport into pod zone " + pos + " redirected to " + fixed
                    + " (vehicle=" + this.player.getVehicle() + ")", new Throwable("teleport origin"));
            return new PositionMoveRotation(fixed, change.deltaMovement(), change.yRot(), change.xRot());
        } catch (final Throwable t) {
            return change; // keep vanilla behavior if the guard itself can't evaluate this move
        }
    }
}
