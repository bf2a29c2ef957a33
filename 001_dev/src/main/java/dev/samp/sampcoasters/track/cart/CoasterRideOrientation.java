package dev.samp.sampcoasters.track.cart;

import com.zurrtum.create.content.contraptions.actors.seat.SeatEntity;

import dev.samp.sampcoasters.seat.CoasterSeatBlock;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.Pods;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rider feet and eye positions for coaster seats, in pod space and world space.
 *
 * <p>Ceiling seats mirror feet about the seat block centre; the eye then sits {@code eyeHeight}
 * below the feet instead of above.
 */
public final class CoasterRideOrientation {
    private CoasterRideOrientation() {}

    /**
     * Pod owning the entity's vehicle, or {@code null} when not riding or when the lookup fails.
     */
    @Nullable
    public static Pod vehiclePod(Entity player) {
        // A null player is tolerated and treated as not riding.
        final Entity vehicle = player == null ? null : player.getVehicle();
        if (vehicle == null) return null;
        // Any Throwable from the lookup, including errors, becomes null.
        try {
            return Pods.at(vehicle);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Local feet — passenger riding position minus attachment; seat entities add the seat offset. */
    public static Vec3 zoneFeet(Entity player, Entity seat) {
        if (seat instanceof SeatEntity) {
            final double offset = seat.getPassengerRidingPosition(player).y
                - player.getVehicleAttachmentPoint(seat).y;
            // On ceiling seats feet are mirrored about the block centre: with block Y 4 the centre
            // is 4.5, so feet f become 9 − f.
            final double feet = 0.0625 + offset + SeatEntity.getCustomEntitySeatOffset(player);
            return new Vec3(
                seat.getX(),
                ceilingSeat(seat) ? 2.0 * (seat.blockPosition().getY() + 0.5) - feet : feet,
                seat.getZ());
        }
        // For non-seat vehicles the result is the riding position minus the player's attachment
        // point.
        return seat.getPassengerRidingPosition(player).subtract(player.getVehicleAttachmentPoint(seat));
    }

    /** True when the seat entity sits in a ceiling-mounted coaster seat block. */
    public static boolean ceilingSeat(Entity seat) {
        // Non-seat entities are never ceiling seats.
        if (!(seat instanceof SeatEntity)) return false;
        final BlockState state = seat.level().getBlockState(seat.blockPosition());
        return state.getBlock() instanceof CoasterSeatBlock
            && state.getValue(CoasterSeatBlock.CEILING);
    }

    /** Facing of the coaster seat block under {@code seat}, or north for any other block. */
    public static Direction seatFacing(Entity seat) {
        final BlockState state = seat.level().getBlockState(seat.blockPosition());
        // Blocks that are not coaster seats report NORTH.
        return state.getBlock() instanceof CoasterSeatBlock ? state.getValue(CoasterSeatBlock.FACING)
            : Direction.NORTH;
    }

    /** World eye: feet plus eye height (downwards on ceiling seats), mapped through the pod pose. */
    public static Vec3 worldEye(Entity player, Entity seat, PodPose pose, double eyeHeight) {
        final Vec3 feet = zoneFeet(player, seat);
        // On ceiling seats the eye offset is subtracted, so the eye ends up below the feet.
        return pose.toWorld(feet.add(0.0, ceilingSeat(seat) ? -eyeHeight : eyeHeight, 0.0));
    }
}
