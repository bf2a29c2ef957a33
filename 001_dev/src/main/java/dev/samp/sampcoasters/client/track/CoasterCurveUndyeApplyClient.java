/*
 * Asks the server to clear the dye from the previewed bezier curve when the use-item key is
 * pressed while holding an axe. trySendClear checks in turn that a player and level exist, that no
 * dye item is held, that a hand holds an axe, and that a previewed curve with sane bounds and a
 * world hit point exists. Only when every check passes does it send a payload naming the curve's
 * two anchors, the hit point and the axe hand. The return value tells the key handler whether the
 * press was used.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterCurveUndyeApplyPayload;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side “apply” gesture: use key with an axe while looking at a peer-bezier preview asks the server to clear
 * that curve's dye.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCurveUndyeApplyClient {
    private CoasterCurveUndyeApplyClient() {
    }

    /**
     * @return true when this use-item key was handled (a clear request was sent)
     */
    public static boolean onUseItemKey(InteractionHand hand) {
        Minecraft mc = Minecraft.getInstance();
        // The result is true only when the clear payload was actually sent.
        return trySendClear(mc);
    }

    private static boolean trySendClear(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return false;
        }
        // A held dye item takes priority, so the axe gesture is skipped whenever one is found.
        if (CoasterCurveDyeOutlineClient.heldDyeItem(mc.player) != null) {
            return false;
        }
        // The hand placed in the payload is the one holding the axe, found here.
        InteractionHand hand = handWithAxe(mc.player);
        if (hand == null) {
            return false;
        }
        // The curve comes from the dye outline client's current preview, so this depends on that
        // preview being resolved.
        BezierConnection bc = CoasterCurveDyeOutlineClient.resolvePreviewHostedPrimary(mc);
        if (bc == null || !AnchorPeerCurveOutlineSupport.hasSaneOutlineBounds(bc)) {
            return false;
        }
        // The preview's world hit point is sent as the sound position; with no hit point, no
        // request is sent.
        Vec3 soundPos = CoasterCurveDyeOutlineClient.resolvePreviewWorldHit(mc);
        if (soundPos == null) {
            return false;
        }
        // The server is told which curve to clear by its two endpoint anchor positions, with the
        // first as owner.
        BlockPos owner = bc.bePositions.getFirst();
        BlockPos remote = bc.bePositions.getSecond();
        PacketSend.sendToServer(new CoasterCurveUndyeApplyPayload(owner, remote, soundPos, hand));
        return true;
    }

    @Nullable
    private static InteractionHand handWithAxe(Player player) {
        // The main hand is checked first, so when both hands hold an axe the main hand is
        // reported.
        ItemStack main = player.getMainHandItem();
        if (main.is(ItemTags.AXES)) {
            return InteractionHand.MAIN_HAND;
        }
        ItemStack off = player.getOffhandItem();
        if (off.is(ItemTags.AXES)) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }
}
