/*
 * Rewrites the PositionMoveRotation argument of the server's teleport before the method body sees
 * it. Only the position changes; the motion and rotation of the request are kept.
 */
package dev.samp.sampcoasters.mixin;

import dev.ryanhcode.sable.Sable;
import dev.samp.sampcoasters.CoasterDiag;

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
 * Redirects absolute player teleports whose target lies inside a sub-level's plot to the position
 * projected out of that sub-level, logging each redirect.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerTeleportSubLevelGuardMixin {
    @Shadow
    public ServerPlayer player;

    /**
     * change is the argument being replaced, and original and relatives are the target method's
     * own arguments. require = 0 lets loading continue if that signature is not found.
     */
    @ModifyVariable(
            method = "teleport(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V",
            at = @At("HEAD"),
            argsOnly = true,
            require = 0
    )
    private PositionMoveRotation sampcoasters$keepTeleportOutOfPlots(
            PositionMoveRotation change,
            PositionMoveRotation original,
            Set<Relative> relatives
    ) {
        try {
            // Teleports with a relative position axis are left unchanged.
            if (relatives.contains(Relative.X) || relatives.contains(Relative.Y) || relatives.contains(Relative.Z)) {
                return change;
            }
            Vec3 pos = change.position();
            // A null containing sub-level means the target is on the world grid, so the request
            // passes through unchanged.
            if (Sable.HELPER.getContaining(player.level(), pos) == null) {
                return change;
            }
            Vec3 fixed = Sable.HELPER.projectOutOfSubLevel(player.level(), pos);
            // The Throwable is created only to record the call stack that asked for the teleport;
            // it is never thrown.
            CoasterDiag.log("TELEPORT GUARD: player teleport into sub-level plot " + pos + " redirected to " + fixed
                    + " (vehicle=" + String.valueOf(player.getVehicle()) + ")", new Throwable("teleport origin"));
            // Only the position is swapped: delta movement, yaw and pitch are carried over from
            // the request.
            return new PositionMoveRotation(fixed, change.deltaMovement(), change.yRot(), change.xRot());
        } catch (final Throwable t) {
            return change;
        }
    }
}
