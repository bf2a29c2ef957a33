/*
 * Handles the use-item key for curve dyeing. When the player holds dye or a usable track material,
 * and the preview resolves a hosted primary curve with sane outline bounds and a world hit point,
 * it sends an apply packet to the server and reports the key press as handled. If any of these is
 * missing, it returns false and sends nothing.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterCurveDyeApplyPayload;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** Client input hook for {@link CoasterCurveDyeApplyPayload} on the use-item key. */
@Environment(EnvType.CLIENT)
public final class CoasterCurveDyeApplyClient {

    private CoasterCurveDyeApplyClient() {
    }

    /** @return {@code true} when the key press sent a dye-apply packet. */
    public static boolean onUseItemKey(InteractionHand hand) {
        return trySendApply(Minecraft.getInstance());
    }

    private static boolean trySendApply(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return false;
        }
        // The hand that is sent comes from the held items, with the main hand checked first.
        InteractionHand hand = CoasterCurveDyeOutlineClient.handWithDye(mc.player);
        if (hand == null) {
            return false;
        }
        BezierConnection bc = CoasterCurveDyeOutlineClient.resolvePreviewHostedPrimary(mc);
        if (bc == null || !AnchorPeerCurveOutlineSupport.hasSaneOutlineBounds(bc)) {
            return false;
        }
        // The preview hit point goes to the server as the sound position; without one, nothing is
        // sent.
        Vec3 soundPos = CoasterCurveDyeOutlineClient.resolvePreviewWorldHit(mc);
        if (soundPos == null) {
            return false;
        }
        // The server gets the curve as its pair of block entity positions, with the first taken as
        // owner.
        BlockPos owner = bc.bePositions.getFirst();
        BlockPos remote = bc.bePositions.getSecond();
        PacketSend.sendToServer(new CoasterCurveDyeApplyPayload(owner, remote, soundPos, hand));
        return true;
    }
}
