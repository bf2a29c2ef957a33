/*
 * Each client tick, shows a hover tip with a count when the player looks at an anchorpoint block
 * while no screen is open, the GUI is shown, they may build, are not riding and hold nothing in
 * the main hand. The count comes from the block entity's powered sections and effector mode, and
 * any error is logged instead of escaping the tick.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.Create;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Look-at hover hint: shows a count when the player targets an anchorpoint
 * with powered sections or an active effector (passive, no block/curve
 * interaction involved).
 */
public final class AnchorMarkerHints {

	private AnchorMarkerHints() {
	}

	public static void clientTick(final Minecraft mc) {
		try {
			if (mc.player != null && mc.level != null
					&& McClientCompat.screen(mc) == null
					&& !McClientCompat.guiHidden(mc)
					&& mc.hitResult instanceof final BlockHitResult hit
					&& mc.player.mayBuild() && !mc.player.isPassenger()
					&& mc.player.getMainHandItem().isEmpty()
					&& mc.level.getBlockState(hit.getBlockPos()).getBlock()
					instanceof CoasterAnchorpointBlock) {
				if (mc.level.getBlockEntity(hit.getBlockPos()) instanceof final CoasterAnchorpointBlockEntity anchor) {
					// One per powered section plus one for an active effector, so two sections
					// with an active effector give 3.
					final int count = anchor.poweredSections().size() + (anchor.effectorMode().isActive() ? 1 : 0);
					// Zero means nothing to report, so no tip is shown.
					if (count == 0) {
						return;
					}
					Create.VALUE_SETTINGS_HANDLER.showHoverTip(mc,
							List.of(Component.translatable("sampcoasters.node.hint", count)));
				}
			}
		} catch (final Throwable diagErr) {
			// Catching Throwable keeps a hint failure from breaking the client tick.
			CoasterDiag.log("[COASTER] AnchorMarkerHints failed", diagErr);
		}
	}
}
