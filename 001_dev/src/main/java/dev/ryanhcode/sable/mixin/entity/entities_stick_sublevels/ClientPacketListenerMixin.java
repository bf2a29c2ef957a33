/*
 * Rewrites incoming entity positions on the client so entities given in sub-level plot coordinates
 * appear at the matching world position. The move, teleport and position-sync handlers all route
 * the packet position through one decision routine. It returns null to apply the value as sent, a
 * world-space position for non-living entities, or STUCK for living ones. For STUCK, the entity
 * keeps its shown position while its plot position is lerped toward the packet value, and the
 * entity's own tick turns that plot position into world coordinates.
 */
package dev.ryanhcode.sable.mixin.entity.entities_stick_sublevels;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.packet_mixin.PacketActuallyInSubLevelExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
    @Shadow
    private ClientLevel level;

    /**
     * Sentinel compared only by reference (==); its NaN components are never applied as a
     * position.
     */
    @Unique
    private static final Vec3 STUCK = new Vec3(Double.NaN, Double.NaN, Double.NaN);

    @Unique
    private static boolean sable$actually(final Object packet) {
        // Packets without the extension count as not already in a sub-level.
        return packet instanceof PacketActuallyInSubLevelExtension e && e.sable$isActuallyInSubLevel();
    }

    /**
     * Transforms a packet position into world space as the client should see it.
     * Returns {@code null} if the packet value should be used unchanged,
     * {@link #STUCK} to hold the entity's current position, or the world-space position to use.
     */
    @Unique
    private Vec3 sable$handle(final Entity entity, final Vec3 pos, final boolean actuallyInSubLevel) {
        try {
            // Packets flagged as already in a sub-level, and entities shouldKick rejects, return
            // null so the caller applies the packet value as sent.
            if (actuallyInSubLevel || !EntitySubLevelUtil.shouldKick(entity)) return null;
            final EntityStickExtension ext = (EntityStickExtension) entity;

            final SubLevel sub = Sable.HELPER.getContaining(this.level, pos);
            if (sub == null) {
                final SubLevelContainer container = SubLevelContainer.getContainer(this.level);
                // A position inside the container's bounds but in no sub-level is held (STUCK)
                // rather than applied as a world position.
                if (container != null && container.inBounds(BlockPos.containing(pos))) return STUCK;
                final Vec3 existing = ext.sable$getPlotPosition();
                // Outside the container, any leftover plot position is cleared so the entity's
                // tick stops overriding its world position.
                if (existing != null) ext.sable$setPlotPosition(null);
                return null;
            }

            // Non-living entities get a direct conversion through the sub-level's logical pose,
            // with no plot tracking.
            if (!(entity instanceof LivingEntity)) return sub.logicalPose().transformPosition(pos);

            final Vec3 plotPos = ext.sable$getPlotPosition();
            if (plotPos == null) {
                // On first contact the plot position is seeded from the entity's current world
                // position, inverted into this sub-level's local space, so the lerp starts from
                // where the entity is shown.
                ext.sable$setPlotPosition(sub.logicalPose().transformPositionInverse(entity.position()));
            } else {
                final SubLevel existing = Sable.HELPER.getContaining(this.level, plotPos);
                // If the stored plot position lies in another sub-level, it is carried through
                // world space into the new sub-level's frame, so the lerp does not start from a
                // point in the wrong plot.
                if (existing != null && existing != sub) {
                    final Vec3 global = existing.logicalPose().transformPosition(plotPos);
                    ext.sable$setPlotPosition(sub.logicalPose().transformPositionInverse(global));
                }
            }
            // With three steps, the tick code moves 1/3, then 1/2, then all of the remaining gap,
            // so the target is reached on the third tick.
            ext.sable$plotLerpTo(pos, 3);
            return STUCK;
        } catch (final Throwable ignored) {
            // Any exception, including a failed cast to the extension, falls back to the unchanged
            // packet value.
            return null;
        }
    }

    /**
     * Move the entity to the destination (world) position
     */
    @WrapOperation(method = "handleMoveEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;moveOrInterpolateTo(Lnet/minecraft/world/phys/Vec3;FF)V"))
    private void sable$moveEntityPosRot(final Entity entity, final Vec3 pos, final float yRot, final float xRot, final Operation<Void> original,
                                        @Local(argsOnly = true) final ClientboundMoveEntityPacket packet) {
        final Vec3 world = this.sable$handle(entity, pos, sable$actually(packet));
        // For STUCK only the two-float rotation overload is called; the position stays under plot
        // tracking.
        if (world == null) original.call(entity, pos, yRot, xRot);
        else if (world == STUCK) entity.moveOrInterpolateTo(yRot, xRot);
        else original.call(entity, world, yRot, xRot);
    }

    @WrapOperation(method = "handleMoveEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;moveOrInterpolateTo(Lnet/minecraft/world/phys/Vec3;)V"))
    private void sable$moveEntityPos(final Entity entity, final Vec3 pos, final Operation<Void> original,
                                     @Local(argsOnly = true) final ClientboundMoveEntityPacket packet) {
        final Vec3 world = this.sable$handle(entity, pos, sable$actually(packet));
        // This overload carries no rotation, so a STUCK result simply skips the call.
        if (world == null) original.call(entity, pos);
        else if (world != STUCK) original.call(entity, world);
    }

    /**
     * Transform the incoming teleport position into world space (non-local entities only) and keep the
     * logical (plot) position consistent.
     */
    @WrapOperation(method = "handleTeleportEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;setValuesFromPositionPacket(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;Lnet/minecraft/world/entity/Entity;Z)Z"))
    private boolean sable$teleportEntity(final PositionMoveRotation change, final Set<Relative> relatives, final Entity entity, final boolean interpolate, final Operation<Boolean> original,
                                         @Local(argsOnly = true) final ClientboundTeleportEntityPacket packet) {
        try {
            // Rewrites only entities the client does not control, with absolute X, Y and Z, no
            // sub-level flag, and shouldKick approval; relative teleports pass through untouched.
            if (!entity.isLocalInstanceAuthoritative()
                    && !relatives.contains(Relative.X) && !relatives.contains(Relative.Y) && !relatives.contains(Relative.Z)
                    && !sable$actually(packet) && EntitySubLevelUtil.shouldKick(entity)) {
                final SubLevel sub = Sable.HELPER.getContaining(this.level, change.position());
                if (sub != null) {
                    final Vec3 world = sub.logicalPose().transformPosition(change.position());
                    if (entity instanceof LivingEntity)
                        ((EntityStickExtension) entity).sable$setPlotPosition(change.position());

                    // A new PositionMoveRotation carries the world position with the packet's
                    // velocity and angles unchanged.
                    return original.call(new PositionMoveRotation(world, change.deltaMovement(), change.yRot(), change.xRot()), relatives, entity, interpolate);
                }
                ((EntityStickExtension) entity).sable$setPlotPosition(null);
            }
        } catch (final Throwable ignored) {
        }
        // Reached when no rewrite applied, when the entity was in no sub-level, or when the try
        // failed.
        return original.call(change, relatives, entity, interpolate);
    }

    /**
     * Transform interpolated position sync updates into world space.
     */
    @WrapOperation(method = "handleEntityPositionSync",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;moveOrInterpolateTo(Lnet/minecraft/world/phys/Vec3;FF)V"))
    private void sable$positionSyncInterpolate(final Entity entity, final Vec3 pos, final float yRot, final float xRot, final Operation<Void> original) {
        // Position-sync packets carry no sub-level flag, so false is passed and only shouldKick
        // and the sub-level lookup decide.
        final Vec3 world = this.sable$handle(entity, pos, false);
        if (world == null) original.call(entity, pos, yRot, xRot);
        else if (world == STUCK) entity.moveOrInterpolateTo(yRot, xRot);
        else original.call(entity, world, yRot, xRot);
    }

    /**
     * Transform snapped position sync updates into world space.
     */
    @WrapOperation(method = "handleEntityPositionSync",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;snapTo(Lnet/minecraft/world/phys/Vec3;FF)V"))
    private void sable$positionSyncSnap(final Entity entity, final Vec3 pos, final float yRot, final float xRot, final Operation<Void> original) {
        final Vec3 world = this.sable$handle(entity, pos, false);
        if (world == null) {
            original.call(entity, pos, yRot, xRot);
        } else if (world == STUCK) {
            // sable$handle may have just seeded this plot position and queued a lerp for a living
            // entity.
            final Vec3 logicalPos = ((EntityStickExtension) entity).sable$getPlotPosition();
            // The sub-level is the one containing pos; a STUCK pos may lie in no sub-level, in
            // which case only the rotation is applied.
            final SubLevel attachedSubLevel = logicalPos == null ? null : Sable.HELPER.getContaining(this.level, pos);

            if (attachedSubLevel != null) {
                // We want a "snap", but we can't pass the local coordinates to snapTo since it only works in global coords. :/
                // So instead we transform the pos to global before doing the snap.

                // Set the internal plotPos
                ((EntityStickExtension) entity).sable$setPlotPosition(pos);

                // setPlotPosition also clears the lerp target and steps queued by sable$handle, so
                // the snap is immediate rather than spread over three ticks.
                original.call(entity, attachedSubLevel.logicalPose().transformPosition(pos), yRot, xRot);
            } else {
                // At least we can set local rotations here
                entity.setYRot(yRot);
                // The position is left as it is; in the in-bounds-but-no-sub-level case this holds
                // the entity in place.
                entity.setXRot(xRot);
            }
        } else {
            original.call(entity, world, yRot, xRot);
        }
    }
}
