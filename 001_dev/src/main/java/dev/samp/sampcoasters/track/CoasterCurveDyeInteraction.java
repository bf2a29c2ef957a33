/*
 * Handles server-side curve edits sent from a client preview: a held track-material block sets a
 * variant on the curve, a held dye paints a tiered tint, and a held axe strips variants and then
 * tints. Every entry point first passes ServerGuard.canEdit and then checks that the named
 * endpoints match the hosted coaster curve's primary owner/remote pair. All state is read from and
 * written to the CoasterAnchorpointBlockEntity at curveOwner, keyed by curveRemote. Sound, arm
 * swing and messages follow only when the anchor reports that its stored value was set.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.compat.DyeCompat;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Applies client dye previews to coaster curves server-side (persisted on the primary anchorpoint block entity).
 */
public final class CoasterCurveDyeInteraction {

	private CoasterCurveDyeInteraction() {}

	/**
	 * Material blocks are tried before dyes, so an item with a non-null TrackVariants.blockId
	 * never reaches the dye path.
	 */
	public static void applyRailTintFromPreview(ServerPlayer player, BlockPos curveOwner, BlockPos curveRemote, Vec3 soundPos, InteractionHand hand) {
		if (!ServerGuard.canEdit(player, curveOwner, curveRemote)) {
			return;
		}
		ItemStack stack = player.getItemInHand(hand);
		String material = TrackVariants.blockId(stack);
		if (material != null) {
			ServerLevel level = PlayerCompat.serverLevel(player);
			if (!validateHostedCurveEndpoints(level, curveOwner, curveRemote))
				return;
			if (!(level.getBlockEntity(curveOwner) instanceof CoasterAnchorpointBlockEntity anchor))
				return;
			// A non-positive index means the anchor could not give this material a variant, so the
			// player gets the track_material.full message and nothing is changed.
			int variant = anchor.trackMaterialVariant(material);
			if (variant <= 0) {
				PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.track_material.full"), true);
				return;
			}
			// When the structure already carries this variant, it is applied to the rails instead.
			boolean rails = anchor.getPeerCurveVariant(curveRemote) == variant;
			// The rails flag must be read before this call: once applyVariant stores a new
			// structure variant, the peer variant would equal variant and the message would always
			// say rails.
			if (applyVariant(anchor, curveRemote, variant)) {
				// The cast relies on a non-null material id only coming from block items; any
				// other item would throw ClassCastException here.
				Block block = ((BlockItem) stack.getItem()).getBlock();
				playCurveTintSound(level, soundPos, block.defaultBlockState().getSoundType().getPlaceSound(), 0.8f);
				PlayerCompat.displayClientMessage(
					player,
					Component.translatable("sampcoasters.track_material." + (rails ? "rails" : "structure"), block.getName()),
					true
				);
				McCompat.swing(player, hand, true);
			}
			return;
		}
		if (!(stack.getItem() instanceof DyeItem dyeItem))
			return;
		ServerLevel level = PlayerCompat.serverLevel(player);
		if (!validateHostedCurveEndpoints(level, curveOwner, curveRemote))
			return;
		// Only a successful tint write awards the track_dyed advancement, so repeating a dye that
		// causes no change awards nothing.
		if (applyRailTint(level, curveOwner, curveRemote, dyeItem)) {
			playCurveTintSound(level, soundPos, SoundEvents.HONEYCOMB_WAX_ON, 0.55f);
			SampAdvancements.award(player, "track_dyed");
			McCompat.swing(player, hand, true);
		}
	}

	/** A new variant sets the structure variant; repeating the structure's variant sets the rails variant. */
	private static boolean applyVariant(CoasterAnchorpointBlockEntity anchor, BlockPos remote, int variant) {
		// Example: the structure holds variant 2. Using material variant 3 sets the structure to
		// 3. Using variant 2 again sets the rails to 2.
		if (anchor.getPeerCurveVariant(remote) != variant)
			return anchor.setPeerCurveVariant(remote, variant);
		return anchor.setPeerCurveRailVariant(remote, variant);
	}

	public static void clearDyeFromPreview(ServerPlayer player, BlockPos curveOwner, BlockPos curveRemote, Vec3 soundPos, InteractionHand hand) {
		if (!ServerGuard.canEdit(player, curveOwner, curveRemote)) {
			return;
		}
		// Only items in the vanilla axes tag can clear the curve.
		if (!player.getItemInHand(hand).is(ItemTags.AXES))
			return;
		ServerLevel level = PlayerCompat.serverLevel(player);
		if (!validateHostedCurveEndpoints(level, curveOwner, curveRemote))
			return;
		// Variants are removed before tints. Example: rail variant 3 and structure variant 2 take
		// two hits, and a third hit falls through to clearDyeAtCurve. This branch returns even
		// when the setter reports no change.
		if (level.getBlockEntity(curveOwner) instanceof CoasterAnchorpointBlockEntity anchorAxe
			&& (anchorAxe.getPeerCurveRailVariant(curveRemote) != 0 || anchorAxe.getPeerCurveVariant(curveRemote) != 0)) {
			// Rails get stripped first; the structure only strips on the next axe hit.
			if (anchorAxe.getPeerCurveRailVariant(curveRemote) != 0
				? anchorAxe.setPeerCurveRailVariant(curveRemote, 0)
				: anchorAxe.setPeerCurveVariant(curveRemote, 0)) {
				playCurveTintSound(level, soundPos, vanillaSound("item.axe.strip"), 0.8f);
				McCompat.swing(player, hand, true);
			}
			return;
		}
		if (clearDyeAtCurve(level, curveOwner, curveRemote, soundPos)) {
			McCompat.swing(player, hand, true);
		}
	}

	/**
	 * Paints the next tint tier on the track owner anchorpoint: the rail, or the beam once the
	 * rail already has the dye's colour.
	 */
	private static boolean applyRailTint(Level level, BlockPos owner, BlockPos remote, DyeItem dyeItem) {
		// The dye colour becomes a diffuse RGB, and CoasterCurveTieredDye picks the new rail/beam
		// pair from the stored pair and that colour.
		int diffuseRgb = CoasterCurveTintColors.diffuseRgbFromDye(DyeCompat.colorOf(dyeItem));
		CoasterCurveTieredDye.DyeStep step = CoasterCurveTieredDye.nextDyeStep(
			getStoredCurveRailRgb(level, owner, remote), getStoredCurveBeamRgb(level, owner, remote), diffuseRgb);
		return applyTieredTintsToOwner(level, owner, remote, step.newRailRgb(), step.newBeamRgb());
	}

	/**
	 * Ensures {@code owner}/{@code remote} match the hosted Bezier's primary anchor pair.
	 */
	static boolean validateHostedCurveEndpoints(Level level, BlockPos owner, BlockPos remote) {
		// The curve map is keyed by the remote position, so a missing entry means the owner hosts
		// no curve toward remote.
		if (!(level.getBlockEntity(owner) instanceof CoasterAnchorpointBlockEntity anchor))
			return false;
		BezierConnection raw = anchor.getAnchorPeerCurvesView().get(remote);
		if (raw == null)
			return false;
		// A non-primary entry is swapped for raw.secondary() so that the material and endpoint
		// checks run on the primary side.
		BezierConnection primary = raw.isPrimary() ? raw : raw.secondary();
		if (!primary.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId()))
			return false;
		if (!CoasterTrackMaterials.COASTER.getId().equals(primary.getMaterial().getId()))
			return false;
		// The order must match exactly, so a request that swaps owner and remote is rejected.
		return primary.bePositions.getFirst().equals(owner) && primary.bePositions.getSecond().equals(remote);
	}

	private static boolean clearDyeAtCurve(Level level, BlockPos owner, BlockPos remote, Vec3 soundPos) {
		BezierConnection primary = primaryForHostedEndpoints(level, owner, remote);
		if (primary == null)
			return false;

		int rail = getStoredCurveRailRgb(level, owner, remote);
		int beam = getStoredCurveBeamRgb(level, owner, remote);
		// A no-op axe step returns false with no sound or particles, and the caller then skips the
		// swing.
		CoasterCurveTieredDye.AxeStep step = CoasterCurveTieredDye.nextAxeStep(rail, beam);
		if (step.isNoOp())
			return false;
		if (!applyTieredTintsToOwner(level, owner, remote, step.newRailRgb(), step.newBeamRgb()))
			return false;

		if (level instanceof ServerLevel sl) {
			// Particles show the colour that was removed; zero means nothing visible was cleared.
			int cleared = step.clearedRgbForParticles();
			if (cleared != 0) {
				CoasterCurveUndyeParticles.spawnAlongCurve(sl, primary, cleared);
			}
			playCurveTintSound(sl, soundPos, vanillaSound("item.axe.wax_off"), 0.6f);
		}
		return true;
	}

	private static SoundEvent vanillaSound(String id) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.withDefaultNamespace(id));
	}

	private static void playCurveTintSound(ServerLevel level, Vec3 soundPos, SoundEvent event, float volume) {
		level.playSound(null, soundPos.x, soundPos.y, soundPos.z, event, SoundSource.PLAYERS, volume, 1.0f);
	}

	@Nullable
	private static BezierConnection primaryForHostedEndpoints(Level level, BlockPos owner, BlockPos remote) {
		if (!(level.getBlockEntity(owner) instanceof CoasterAnchorpointBlockEntity anchor))
			return null;
		BezierConnection raw = anchor.getAnchorPeerCurvesView().get(remote);
		if (raw == null)
			return null;
		BezierConnection primary = raw.isPrimary() ? raw : raw.secondary();
		if (!primary.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId()))
			return null;
		if (!CoasterTrackMaterials.COASTER.getId().equals(primary.getMaterial().getId()))
			return null;
		return primary;
	}

	/**
	 * A missing anchor reads as 0, the same as an undyed rail; the beam getter below does the
	 * same.
	 */
	private static int getStoredCurveRailRgb(Level level, BlockPos owner, BlockPos remote) {
		return level.getBlockEntity(owner) instanceof CoasterAnchorpointBlockEntity ape
			? ape.getPeerCurveRailDiffuseRgb(remote)
			: 0;
	}

	private static int getStoredCurveBeamRgb(Level level, BlockPos owner, BlockPos remote) {
		return level.getBlockEntity(owner) instanceof CoasterAnchorpointBlockEntity ape
			? ape.getPeerCurveBeamDiffuseRgb(remote)
			: 0;
	}

	/**
	 * Returns false when no anchor is present or the anchor reports no change, and callers use
	 * that to skip feedback.
	 */
	private static boolean applyTieredTintsToOwner(Level level, BlockPos owner, BlockPos remote, int railRgb, int beamRgb) {
		return level.getBlockEntity(owner) instanceof CoasterAnchorpointBlockEntity ape
			&& ape.setPeerCurveTieredTints(remote, railRgb, beamRgb);
	}
}
