/*
 * While a bezier handle is dragged in edit mode, draws outline previews each client tick of the
 * curves the drag would produce, and clears them in every other case. Each preview uses a slot
 * keyed "coaster_handle_edit_preview_" plus its index. prevSegPreview holds what the last draw of
 * that slot returned, which is fed back into the next draw or clear. lastSlotCount tells which
 * slots to clear when fewer curves are shown.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterBezierHandleEdit;
import dev.samp.sampcoasters.track.CoasterOpenEndExtension;
import dev.samp.sampcoasters.track.CoasterTrackGauge;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;

import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * While editing a bezier handle, draws an outline <em>preview</em> of the result of the current drag.
 * Changes color when invalid.
 */
@Environment(EnvType.CLIENT)
public final class BezierHandleCurvePreviewOutliner {

	private static final int PREVIEW_VALID = 1940687;

	private static final int PREVIEW_INVALID = 15359019;

	/** Segment count cleared for legacy committed-curve outlines. */
	private static final int LEGACY_COMMITTED_OUTLINE_CLEAR_CAP = 512;

	/**
	 * Per-slot result of the last outline draw, passed back on the next draw and on clear, and
	 * reset to zero when a slot is cleared.
	 */
	private static int[] prevSegPreview = new int[4];
	private static int lastSlotCount = 0;

	private BezierHandleCurvePreviewOutliner() {
	}

	public static void clientTick(
		final Minecraft mc
								 ) {
		final Level level = mc.level;
		// Without a level, edit mode or an active drag, every slot used last tick is removed.
		if (level == null || !BezierHandleEditMode.isActive() || !BezierHandleDragManager.isDraggingHandle()) {
			clearAllSlots();
			return;
		}

		if (BezierHandleDragManager.isDraggingOpenEndpointHandle()) {
			final BlockPos anchor = BezierHandleDragManager.openEndpointDragAnchor();
			BezierConnection bc = anchor != null
				? CoasterOpenEndExtension.primaryCoasterCurveAt(level, anchor)
				: null;
			if (bc == null) {
				clearAllSlots();
				return;
			}
			// Draw from the primary side of the connection.
			bc = bc.isPrimary() ? bc : bc.secondary();
			final double lift = CoasterTrackGauge.coasterPreviewSpineVerticalBumpBlocks();
			ensureCapacity(1);
			prevSegPreview[0] = CoasterTrackPlacement.drawCoasterCurveOutlinePreview(
				bc,
				"coaster_handle_edit_preview_0",
				PREVIEW_VALID,
				lift,
				prevSegPreview[0]
																					);
			// An open-endpoint drag shows one curve, so any further slots left from an earlier
			// multi-curve preview are cleared.
			for (int i = 1; i < lastSlotCount; i++) {
				clearSlot(i);
			}
			lastSlotCount = 1;
			return;
		}

		final CoasterBezierHandleEdit.PreviewResult pr = BezierHandleDragManager.currentDragPreview();
		final BlockPos editAnchor = BezierHandleEditMode.getActiveAnchor();
		// A missing preview or anchor gives an empty list and so clears all slots, which also
		// guarantees pr is non-null below.
		final List<BezierConnection> previewCurves = pr == null || editAnchor == null
			? List.of()
			: pr.curvesIncidentTo(editAnchor);
		if (previewCurves.isEmpty()) {
			clearAllSlots();
			return;
		}

		final double lift = CoasterTrackGauge.coasterPreviewSpineVerticalBumpBlocks();
		final int previewRailColor = pr.valid() ? PREVIEW_VALID : PREVIEW_INVALID;
		final int n = previewCurves.size();
		ensureCapacity(n);

		for (int i = 0; i < n; i++) {
			BezierConnection previewBc = previewCurves.get(i);
			previewBc = previewBc.isPrimary() ? previewBc : previewBc.secondary();
			final String keyP = "coaster_handle_edit_preview_" + i;
			prevSegPreview[i] = CoasterTrackPlacement.drawCoasterCurveOutlinePreview(
				previewBc,
				keyP,
				previewRailColor,
				lift,
				prevSegPreview[i]
																					);
		}
		// Drops slots no longer used: with 3 curves last tick and 1 now, slots 1 and 2 are
		// cleared.
		for (int i = n; i < lastSlotCount; i++) {
			clearSlot(i);
		}
		lastSlotCount = n;
	}

	private static void clearSlot(
		final int i
								 ) {
		CoasterTrackPlacement.clearCoasterCurveOutlinePreview("coaster_handle_edit_preview_" + i, prevSegPreview[i]);
		prevSegPreview[i] = 0;
		// Also clears the older committed-outline key for this index, with a fixed cap of 512.
		CoasterTrackPlacement.clearCoasterCurveOutlinePreview("coaster_handle_edit_committed_" + i, LEGACY_COMMITTED_OUTLINE_CLEAR_CAP);
	}

	private static void clearAllSlots() {
		for (int i = 0; i < lastSlotCount; i++) {
			clearSlot(i);
		}
		lastSlotCount = 0;
	}

	private static void ensureCapacity(
		final int n
									  ) {
		if (n > prevSegPreview.length) {
			final int old = prevSegPreview.length;
			// Grows to at least double: length 4 with n = 5 becomes 8, and with n = 10 becomes 10.
			final int newLen = Math.max(n, old * 2);
			prevSegPreview = Arrays.copyOf(prevSegPreview, newLen);
			Arrays.fill(prevSegPreview, old, newLen, 0);
		}
	}
}
