/*
 * Lets the client choose which way a seat faces when it is placed inside a pod. init installs
 * facing as CoasterSeatBlock's client hook. facing turns the player's yaw into a look vector in
 * pod space, snaps it to the opposite horizontal direction, sends that to the server and returns
 * it. Outside a client pod, or with no player, it returns null.
 */
package dev.samp.sampcoasters.client.seat;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;

import dev.samp.sampcoasters.seat.CoasterSeatBlock;
import dev.samp.sampcoasters.seat.SeatFacingPayload;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pods;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.joml.Vector3d;

public final class SeatFacingClient {
    private SeatFacingClient() {}

    public static void init() {
        CoasterSeatBlock.clientFacing = SeatFacingClient::facing;
    }

    private static Direction facing(BlockPlaceContext context) {
        if (context.getPlayer() == null || !(Pods.at(context.getLevel(), context.getClickedPos()) instanceof ClientPod sub)) return null;

        // Yaw 90° gives look (-1, 0, 0); in an unrotated pod |x| > |z| and x < 0, so the seat
        // faces EAST.
        float yaw = context.getPlayer().getYRot() * Mth.DEG_TO_RAD;
        Vector3d look = new Vector3d(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        // The inverse rotation brings the world look vector into pod space, using the pose at this
        // frame's partial tick.
        sub.drawnPose(AnimationTickHolder.getPartialTicks(context.getLevel())).rotation().transformInverse(look);

        // The seat faces back toward the player: the opposite of the look direction in pod space.
        Direction dir = Math.abs(look.x) > Math.abs(look.z)
            ? (look.x > 0.0 ? Direction.WEST : Direction.EAST)
            : (look.z > 0.0 ? Direction.NORTH : Direction.SOUTH);

        PacketSend.sendToServer(new SeatFacingPayload(context.getClickedPos().immutable(), dir));
        return dir;
    }
}
