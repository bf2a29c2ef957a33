/*
 * Gives each entity an optional plot position, a point in sub-level local coordinates. While it is
 * set, it overrides the world position at the end of every tick through the containing sub-level's
 * logical pose, and that sub-level becomes the tracked one. Callers either set it outright or
 * queue a multi-step lerp toward a new target; a plot position outside every sub-level is dropped.
 * Entities spawned from a packet whose position lies in a sub-level are snapped to the matching
 * world position.
 */
package dev.ryanhcode.sable.mixin.entity.entities_stick_sublevels;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityMixin implements EntityStickExtension {

    @Shadow
    private Level level;

    /**
     * Null means the entity is not stuck to a sub-level; the lerp target and steps are only read
     * while it is set.
     */
    @Unique
    private Vec3 sable$plotPosition = null;
    @Unique
    private Vec3 sable$plotLerpTarget = null;
    @Unique
    private int sable$plotLerpSteps = 0;

    @Shadow
    public abstract void setPos(Vec3 pos);

    @Shadow
    public abstract void snapTo(Vec3 pos);

    @Shadow
    public abstract void snapTo(double x, double y, double z);

    // Keep the world position in sync with the plot position each tick
    @Inject(method = "tick", at = @At("RETURN"))
    private void sable$updateSubLevelPosition(final CallbackInfo ci) {
        final Entity self = (Entity) (Object) this;
        if (sable$plotPosition != null) {
            if (sable$plotLerpSteps > 0 && sable$plotLerpTarget != null) {
                // Step toward the target, reaching it when the steps run out
                sable$plotPosition = sable$plotPosition.lerp(sable$plotLerpTarget, 1.0 / sable$plotLerpSteps);
                // Example: moving from 0 toward 6 with 3 steps gives 2, then 4 (half of the
                // remaining 4), then 6.
                sable$plotLerpSteps--;
            }

            final SubLevel subLevel = Sable.HELPER.getContaining(level, sable$plotPosition);
            if (subLevel != null) {
                setPos(subLevel.logicalPose().transformPosition(sable$plotPosition));
                ((EntityMovementExtension) this).sable$setTrackingSubLevel(subLevel);
            } else {
                // Clearing here releases the entity once its plot position is in no sub-level, so
                // setPos is no longer forced each tick.
                sable$plotPosition = null;
            }
        } else if (level.isClientSide() && !(self instanceof Player p && p.isLocalPlayer()) && !(self instanceof ItemEntity)) {
            // Other client entities without a plot position stop tracking any sub-level.
            // Items are exempt.
            ((EntityMovementExtension) this).sable$setTrackingSubLevel(null);
        }
    }

    @Override
    public void sable$plotLerpTo(final Vec3 pos, final int lerpSteps) {
        // If already tracking, animate toward the new plot position
        if (sable$plotPosition != null && lerpSteps > 0) {
            sable$plotLerpTarget = pos;
            sable$plotLerpSteps = lerpSteps;
        } else {
            // With no current plot position or zero steps there is nothing to animate from, so the
            // position is set directly.
            sable$setPlotPosition(pos);
        }
    }

    @Override
    public void sable$setPlotPosition(@Nullable final Vec3 position) {
        sable$plotPosition = position;
        // A direct set cancels any pending lerp, so the next tick doesn't pull the entity toward
        // an old target.
        sable$plotLerpTarget = null;
        sable$plotLerpSteps = 0;
    }

    @Nullable
    @Override
    public Vec3 sable$getPlotPosition() {
        return sable$plotPosition;
    }

    // Override position synchronization if the destination is inside a sub-level
    @Inject(method = "recreateFromPacket", at = @At("TAIL"))
    public void sable$recreateFromPacket(final ClientboundAddEntityPacket packet, final CallbackInfo ci) {
        if (!EntitySubLevelUtil.shouldKick((Entity) (Object) this)) return;

        final double packetX = packet.getX();
        final double packetY = packet.getY();
        final double packetZ = packet.getZ();

        // This lookup uses only X and Z, unlike the three-coordinate lookups elsewhere.
        final SubLevel packetSubLevel = Sable.HELPER.getContaining(level, packetX, packetZ);
        if (packetSubLevel != null) {
            final Vector3d globalPacketPos = packetSubLevel.logicalPose().transformPosition(new Vector3d(packetX, packetY, packetZ));
            // Runs at TAIL, so it overwrites the position vanilla just read from the packet; no
            // plot position is recorded here.
            snapTo(globalPacketPos.x, globalPacketPos.y, globalPacketPos.z);
        }
    }
}
