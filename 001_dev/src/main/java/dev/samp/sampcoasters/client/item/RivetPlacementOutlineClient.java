/*
 * Runs the rivet item's client side: each tick, clientTick reads Tab to either cycle the committed
 * Y rotation on a short tap or, after a 500 ms hold, enter fine rotation, where
 * onFineRotationMouseMove turns mouse yaw into an exact angle. It then resolves a placement from
 * the crosshair block hit and shows an oriented box outline, drawn red when RivetPlacement rejects
 * it. onUseItemKey repeats the same resolution, then either sends a place payload and plays a
 * sound, or gives a denial at most once per game tick. All state is static and shared by these
 * entry points, and it is reset whenever no world or player exists, the GUI is hidden or no rivet
 * is held.
 */
package dev.samp.sampcoasters.client.item;

import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampcoasters.client.track.BezierHandleClientSounds;
import dev.samp.sampcoasters.client.track.OrientedBoxOutlineRenderer;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.rivet.RivetPlacePayload;
import dev.samp.sampcoasters.rivet.RivetPlacement;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side rivet placement preview and place packet.
 */
@Environment(EnvType.CLIENT)
public final class RivetPlacementOutlineClient {

    /**
     * Both show and clear use this one key, so each tick's box replaces the previous one instead
     * of piling up.
     */
    private static final String OUTLINER_KEY = "rivet_placement_preview";
    private static final int OUTLINE_COLOR = 0x9EDE73;
    /** Red outline for a placement without sufficient support. */
    private static final int UNSUPPORTED_OUTLINE_COLOR = 0xFF7171;

    /** Volume of the rotation tick sound. */
    private static final float RIVET_ROTATE_SOUND_VOLUME = 0.85F;
    /** Volume of the place sound. */
    private static final float RIVET_PLACE_SOUND_VOLUME = 0.5F;
    /** Pitch randomization spread around the base pitch. */
    private static final float RIVET_SOUND_PITCH_SPREAD = 0.1F;
    /** Base pitch of the place sound played when entering fine rotation. */
    private static final float FINE_TUNE_ENTER_PLACE_PITCH = 0.85F;
    /**
     * Holding Tab at least this many ms enters fine rotation; a shorter tap cycles the rotation one step.
     */
    private static final long TAB_HOLD_FINE_MS = 500L;
    /** Degrees of preview rotation per unit of mouse yaw movement. */
    private static final double FINE_ROTATION_YAW_TO_DEGREES = 0.15D;

    /**
     * Game tick of the last denial, starting at -1 so the first one always goes through;
     * rejectInvalid skips the feedback when called again within the same tick.
     */
    private static long lastInsufficientSupportTick = -1L;
    /**
     * Committed rotation in whole degrees, kept wrapped through
     * RivetPlacement.wrapYRotationDegrees; the next field is its unrounded twin, seeded from it on
     * entering fine rotation and rounded back into it on each mouse move and on exit.
     */
    private static int previewYRotationDegrees;
    private static double previewYRotationDegreesExact;
    /**
     * -1 means no press is being tracked, and both the tap and the hold checks need it to be at
     * least 0, so a release or hold seen after a reset does nothing.
     */
    private static long tabPressStartedMs = -1L;
    /**
     * Set once a hold has entered fine rotation, so the release that ends it does not also count
     * as a tap.
     */
    private static boolean tabHoldPromotedToFine;
    private static boolean tabWasDown;
    private static boolean fineRotationActive;

    private RivetPlacementOutlineClient() {
    }

    /** Committed tab rotation (does not include the adjustment in {@link #displayPreviewYRotationDegrees}). */
    static int tabPreviewYRotationDegrees() {
        return previewYRotationDegrees;
    }

    /**
     * Effective preview rotation for the block under the crosshair, or the committed tab rotation when no
     * block is targeted.
     */
    public static int displayPreviewYRotationDegrees(Minecraft mc) {
        if (mc.player == null || mc.level == null || !(mc.hitResult instanceof BlockHitResult bhr)
            || bhr.getType() != HitResult.Type.BLOCK) {
            return previewYRotationDegrees;
        }
        boolean freePosition = McClientCompat.altDown();
        Vec3 look = mc.player.getViewVector(1.0F);
        // Uses the same inputs as clientTick and buildPayload (Alt as the free-position flag, the
        // current look vector, the committed rotation), so the shown angle matches both the
        // outline and what gets sent.
        return RivetPlacement.effectiveYRotationDegrees(mc.level, bhr, freePosition, previewYRotationDegrees, look);
    }

    public static boolean isFineRotationActive() {
        return fineRotationActive;
    }

    public static boolean shouldSuppressPlayerList(Minecraft mc) {
        if (mc.player == null) {
            return false;
        }
        // Tab drives rotation while a rivet is held, so the player list is hidden only then, and
        // only with no screen open.
        return McClientCompat.screen(mc) == null && holdingRivet(mc) && McClientCompat.keyDown(GLFW.GLFW_KEY_TAB);
    }

    /** While fine rotation is active, mouse yaw turns the preview; returns true to consume the movement. */
    public static boolean onFineRotationMouseMove(double yawDelta, double pitchDelta) {
        if (!fineRotationActive) {
            return false;
        }
        // Near-zero yaw is skipped and pitch is ignored; for example a yaw delta of 20 adds 3.0
        // degrees to the exact angle, which is then rounded and wrapped.
        if (Math.abs(yawDelta) > 1.0E-12D) {
            previewYRotationDegreesExact += yawDelta * FINE_ROTATION_YAW_TO_DEGREES;
            previewYRotationDegrees = RivetPlacement.wrapYRotationDegrees(
                (int) Math.round(previewYRotationDegreesExact));
        }
        // Returns true even when the yaw was skipped, so the camera stays still for as long as
        // fine rotation is on.
        return true;
    }

    public static void clientTick(Minecraft mc) {
        Outliner outliner = Outliner.getInstance();
        // resetTabRotationState accepts a null player, so this path is fine before a world is
        // loaded; the rotation is also zeroed, so picking a rivet up again starts from 0.
        if (mc.player == null || mc.level == null || McClientCompat.guiHidden(mc) || !holdingRivet(mc)) {
            resetTabRotationState(mc.player);
            clearPreview(outliner);
            previewYRotationDegrees = 0;
            previewYRotationDegreesExact = 0.0D;
            return;
        }
        if (McClientCompat.screen(mc) != null) {
            resetTabRotationState(mc.player);
            // Recording a Tab held while the screen is open means a Tab still held after it closes
            // is not seen as a fresh press; with the press start at -1, its release neither cycles
            // nor enters fine rotation.
            tabWasDown = McClientCompat.keyDown(GLFW.GLFW_KEY_TAB);
        } else {
            tickTabHoldAndFineRotation(mc);
        }
        // Tab handling has already run here, so a tap still cycles the rotation while looking at
        // air.
        if (!(mc.hitResult instanceof BlockHitResult bhr) || bhr.getType() != HitResult.Type.BLOCK) {
            clearPreview(outliner);
            return;
        }

        boolean freePosition = McClientCompat.altDown();
        Vec3 look = mc.player.getViewVector(1.0F);
        int yRotation = RivetPlacement.effectiveYRotationDegrees(
            mc.level, bhr, freePosition, previewYRotationDegrees, look);

        // Uses the committed rotation rather than yRotation; when it matches an existing rivet, no
        // preview is drawn.
        if (RivetPlacement.crosshairTargetsExistingRivet(
            mc.level, bhr, freePosition, previewYRotationDegrees, look)) {
            clearPreview(outliner);
            return;
        }

        RivetPlacement.Resolved placement = RivetPlacement.resolve(bhr, freePosition)
            .withYRotation(yRotation);
        // The outline is still drawn when the placement is invalid, only in the red color.
        boolean supported = RivetPlacement.isValidPlacement(mc.level, placement);
        int outlineColor = supported ? OUTLINE_COLOR : UNSUPPORTED_OUTLINE_COLOR;

        RivetPlacement.PreviewOutline outline = RivetPlacement.previewOutline(placement);
        OrientedBoxOutlineRenderer.show(
            outliner, OUTLINER_KEY,
            outline.center(),
            outline.axisRight(), outline.axisUp(), outline.axisForward(),
            outline.halfRight(), outline.halfUp(), outline.halfForward(),
            outlineColor);
    }

    /** @return true if the key press was handled here. */
    public static boolean onUseItemKey(InteractionHand hand) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        // Only the hand this key press uses matters; returning false lets normal item use go
        // ahead, including when no block is targeted and buildPayload gives null.
        if (!mc.player.getItemInHand(hand).is(SampCoasters.RIVET.get())) {
            return false;
        }

        RivetPlacePayload payload = buildPayload(mc, hand);
        if (payload == null) {
            return false;
        }
        // INVALID is a shared sentinel compared by identity, so the press is consumed and a denial
        // shown, and nothing is sent.
        if (payload == RivetPlacePayload.INVALID) {
            rejectInvalid(mc);
            return true;
        }

        // The sound plays on the client right away, without waiting for any reply.
        PacketSend.sendToServer(payload);
        playPlaceSound(mc, payload);
        return true;
    }

    @Nullable
    private static RivetPlacePayload buildPayload(Minecraft mc, InteractionHand hand) {
        // Repeats clientTick's resolution step by step so the sent placement matches the previewed
        // box.
        if (!(mc.hitResult instanceof BlockHitResult bhr) || bhr.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        boolean freePosition = McClientCompat.altDown();
        Vec3 look = mc.player.getViewVector(1.0F);
        int yRotation = RivetPlacement.effectiveYRotationDegrees(
            mc.level, bhr, freePosition, previewYRotationDegrees, look);
        RivetPlacement.Resolved placement = RivetPlacement.resolve(bhr, freePosition)
            .withYRotation(yRotation);
        if (!RivetPlacement.isValidPlacement(mc.level, placement)) {
            return RivetPlacePayload.INVALID;
        }
        // Carries the raw hit location and the free-position flag, which playPlaceSound uses to
        // resolve the placement again.
        return new RivetPlacePayload(
            placement.host(), placement.face(), bhr.getLocation(), freePosition, placement.yRotationDegrees(), hand);
    }

    private static void tickTabHoldAndFineRotation(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }

        boolean tabDown = McClientCompat.keyDown(GLFW.GLFW_KEY_TAB);
        // Hold timing uses wall-clock milliseconds, not game ticks, so the 500 ms threshold does
        // not depend on the tick rate.
        long now = System.currentTimeMillis();

        if (tabDown && !tabWasDown) {
            tabPressStartedMs = now;
            tabHoldPromotedToFine = false;
        }

        if (!tabDown && tabWasDown) {
            // Example: press at 1000 ms and release at 1300 ms gives 300 < 500, so the rotation
            // cycles one step and the exact angle is set to match it.
            if (!tabHoldPromotedToFine && tabPressStartedMs >= 0L
                && now - tabPressStartedMs < TAB_HOLD_FINE_MS) {
                previewYRotationDegrees =
                    RivetPlacement.cycleYRotationDegrees(previewYRotationDegrees);
                previewYRotationDegreesExact = previewYRotationDegrees;
                playRotateSound(mc);
            }
            // Ending any press, tap or hold, leaves fine rotation, which rounds the exact angle
            // into the committed one.
            resetTabRotationState(player);
        }

        // Stored after the release branch; the reset there clears the press start, so the hold
        // check below cannot fire on the same tick as a release.
        tabWasDown = tabDown;

        // Example: a press started at 1000 ms is still down at 1500 ms, so fine rotation starts
        // once and the promoted flag stops the release from cycling.
        if (tabDown && !fineRotationActive && tabPressStartedMs >= 0L
            && now - tabPressStartedMs >= TAB_HOLD_FINE_MS) {
            enterFineRotation(mc);
            tabHoldPromotedToFine = true;
        }
    }

    private static void enterFineRotation(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        fineRotationActive = true;
        // Seeding from the committed angle makes fine rotation start from the current preview
        // instead of a stale exact value.
        previewYRotationDegreesExact = previewYRotationDegrees;
        playFineTuneEnterSound(mc);
    }

    private static void exitFineRotation() {
        // Rounds only when fine rotation was on, so a reset at any other time leaves the committed
        // rotation as it was.
        if (fineRotationActive) {
            previewYRotationDegrees =
                RivetPlacement.wrapYRotationDegrees((int) Math.round(previewYRotationDegreesExact));
        }
        fineRotationActive = false;
    }

    private static void resetTabRotationState(@Nullable LocalPlayer player) {
        tabPressStartedMs = -1L;
        tabHoldPromotedToFine = false;
        tabWasDown = false;
        exitFineRotation();
    }

    private static void clearPreview(Outliner outliner) {
        OrientedBoxOutlineRenderer.clear(outliner, OUTLINER_KEY);
    }

    private static void playRotateSound(Minecraft mc) {
        if (mc.level == null) {
            return;
        }
        RandomSource random = mc.level.getRandom();
        // Two uniform floats in [0, 1) differ by less than 1 either way, so the pitch falls
        // between 0.9 and 1.1, most often near 1.0.
        float pitch = 1.0F + (random.nextFloat() - random.nextFloat()) * RIVET_SOUND_PITCH_SPREAD;
        BezierHandleClientSounds.playCreateUi(
            SampCoastersSoundEvents.RIVET_ROTATE.get(), RIVET_ROTATE_SOUND_VOLUME, pitch);
    }

    private static void playFineTuneEnterSound(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            return;
        }
        RandomSource random = mc.level.getRandom();
        // Same spread around 0.85, giving 0.75 to 0.95, played at the player's eye position.
        float pitch = FINE_TUNE_ENTER_PLACE_PITCH + (random.nextFloat() - random.nextFloat()) * RIVET_SOUND_PITCH_SPREAD;
        Vec3 pos = mc.player.getEyePosition();
        mc.getSoundManager().play(new SimpleSoundInstance(
            SampCoastersSoundEvents.RIVET_PLACE.get(),
            SoundSource.BLOCKS,
            RIVET_PLACE_SOUND_VOLUME, pitch, random,
            pos.x, pos.y, pos.z));
    }

    private static void playPlaceSound(Minecraft mc, RivetPlacePayload payload) {
        if (mc.level == null) {
            return;
        }
        // Builds a hit result from the payload and resolves it again, so the sound comes from the
        // face anchor of the rivet just sent.
        BlockHitResult hit = new BlockHitResult(
            payload.hitLocation(), payload.face(), payload.host(), false);
        RivetPlacement.Resolved placement = RivetPlacement.resolve(hit, payload.freePosition())
            .withYRotation(payload.yRotationDegrees());
        Vec3 pos = RivetPlacement.faceAnchorWorld(mc.level, placement);
        RandomSource random = mc.level.getRandom();
        float pitch = 1.0F + (random.nextFloat() - random.nextFloat()) * RIVET_SOUND_PITCH_SPREAD;
        mc.getSoundManager().play(new SimpleSoundInstance(
            SampCoastersSoundEvents.RIVET_PLACE.get(),
            SoundSource.BLOCKS,
            RIVET_PLACE_SOUND_VOLUME, pitch, random,
            pos.x, pos.y, pos.z));
    }

    private static void rejectInvalid(Minecraft mc) {
        // Needs mc.level and mc.player to be non-null; its only caller, onUseItemKey, has already
        // checked both.
        long tick = mc.level.getGameTime();
        if (tick == lastInsufficientSupportTick) {
            return;
        }
        lastInsufficientSupportTick = tick;
        BezierHandleClientSounds.playCreateDeny();
        PlayerCompat.displayClientMessage(mc.player,
            Component.translatable("sampcoasters.rivet.insufficient_support")
                .withStyle(ChatFormatting.RED),
            true);
    }

    private static boolean holdingRivet(Minecraft mc) {
        Item rivet = SampCoasters.RIVET.get();
        // Either hand counts. This needs mc.player to be non-null, and every caller checks that
        // first.
        return mc.player.getMainHandItem().is(rivet) || mc.player.getOffhandItem().is(rivet);
    }
}
