/*
 * Supplies the client-side state that curve dye previews and applies rely on: which curve the
 * player aims at, the world point hit, which pod anchor holds it, and the tint of the held dye. An
 * active anchor peer curve hit takes precedence over Create's track outline selection for both the
 * curve and the hit point; otherwise the outline's current selection is used. Held items count as
 * painting tools when they are dyes or usable track materials, but only dyes yield a preview tint.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.client.render.TrackMaterialModels;
import dev.samp.sampcoasters.compat.DyeCompat;
import dev.samp.sampcoasters.track.CoasterCurveTintColors;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pods;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolve the hosted primary curve + world hit point for a dye hand, and the preview tint of
 * the held dye.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCurveDyeOutlineClient {

    /** Alpha of the dye preview outline. */
    public static final float DYE_PREVIEW_OUTLINE_ALPHA = 0.85f;

    private CoasterCurveDyeOutlineClient() {
    }

    @Nullable
    public static BezierConnection resolvePreviewHostedPrimary(Minecraft mc) {
        if (mc.level == null) {
            return null;
        }
        BezierConnection raw;
        // Either raw curve, from the peer hit or from the outline selection, is passed through
        // resolveHostedPrimary before it is returned.
        if (AnchorPeerCurveHit.isActive()) {
            raw = AnchorPeerCurveHit.curve();
        } else {
            TrackBlockOutline.BezierPointSelection sel = TrackBlockOutline.result;
            if (sel == null) {
                return null;
            }
            raw = TrackOutlineBezierAccess.primaryBezierForSelection(sel);
        }
        return AnchorPeerCurveOutlineSupport.resolveHostedPrimary(mc.level, raw);
    }

    /** World-space hit point of the dye preview, or {@code null} when there is none. */
    @Nullable
    public static Vec3 resolvePreviewWorldHit(Minecraft mc) {
        if (mc.level == null) {
            return null;
        }
        if (AnchorPeerCurveHit.isActive()) {
            // The zone-local peer hit is mapped through the pod at the focus anchor. The vanilla
            // hit location is used only when the peer hit lacks an anchor or point.
            BlockPos focus = AnchorPeerCurveHit.focusAnchor();
            Vec3 zoneLocal = AnchorPeerCurveHit.vec();
            if (focus == null || zoneLocal == null) {
                return mc.hitResult != null ? mc.hitResult.getLocation() : null;
            }
            // Uses the animation partial tick so the hit point lines up with the pod pose drawn
            // this frame.
            float pt = AnimationTickHolder.getPartialTicks(mc.level);
            return zoneLocalMidToWorld(mc, zoneLocal, focus, pt);
        }
        // Without a peer hit, the outline selection's point is returned as is, with no pod
        // mapping.
        TrackBlockOutline.BezierPointSelection sel = TrackBlockOutline.result;
        return sel == null ? null : sel.vec();
    }

    private static Vec3 zoneLocalMidToWorld(Minecraft mc, Vec3 zoneLocalMid, BlockPos anchorPos, float pt) {
        // With no pod at the anchor, the zone-local point is returned unchanged and treated as
        // world space.
        ClientPod sub = (ClientPod) Pods.at(mc.level, anchorPos);
        return sub == null ? zoneLocalMid : sub.drawnPose(pt).toWorld(zoneLocalMid);
    }

    @Nullable
    public static BlockPos resolvePreviewPodAnchor(Minecraft mc, BezierConnection bc) {
        // Takes the peer hit's focus anchor when active, otherwise the pod host found for the
        // curve; either result may be null.
        return AnchorPeerCurveHit.isActive()
            ? AnchorPeerCurveHit.focusAnchor()
            : CoasterCurveSelectionOutlineRenderer.podHostForCurve(mc.level, bc);
    }

    /** Diffuse preview tint for the held dye. */
    @Nullable
    public static Integer heldDyeDiffuseRgb(@Nullable Player player) {
        // Only a real dye yields a tint, so a held track material alone gives null here even
        // though handWithDye accepts it.
        DyeItem dye = heldDyeItem(player);
        return dye == null
            ? null
            : CoasterCurveTintColors.diffuseRgbForDyePreviewOutline(DyeCompat.colorOf(dye));
    }

    @Nullable
    public static Integer heldDyeDiffuseRgb(Minecraft mc) {
        // Returns null when no player is present.
        return mc.player == null ? null : heldDyeDiffuseRgb(mc.player);
    }

    @Nullable
    public static InteractionHand handWithDye(Player player) {
        // The main hand is checked first, so a painting item there wins over one in the off hand.
        if (paints(player.getMainHandItem())) {
            return InteractionHand.MAIN_HAND;
        }
        return paints(player.getOffhandItem()) ? InteractionHand.OFF_HAND : null;
    }

    /** Dye or any usable track material item. */
    private static boolean paints(ItemStack stack) {
        return stack.getItem() instanceof DyeItem
            || TrackMaterialModels.usable(stack);
    }

    @Nullable
    public static DyeItem heldDyeItem(@Nullable Player player) {
        if (player == null) {
            return null;
        }
        // Main hand first, then off hand; a track material in the main hand does not hide a dye
        // held in the off hand.
        Item main = player.getMainHandItem().getItem();
        if (main instanceof DyeItem dye) {
            return dye;
        }
        Item off = player.getOffhandItem().getItem();
        return off instanceof DyeItem dye ? dye : null;
    }
}
