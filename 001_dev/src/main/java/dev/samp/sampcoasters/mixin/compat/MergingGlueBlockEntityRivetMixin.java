/*
 * When a merging-glue controller has aged past its merge wait and the two glued blocks sit on
 * different kinds of sub-level, one inside a rivet sub-level and one not, this hook takes over the
 * merge. It runs inside the glue entity's tick, just before the first mass-tracker lookup. It
 * breaks the glue and calls disassembleToPartner on whichever side is not in a rivet sub-level. It
 * then cancels the rest of the tick, so the regular merge path that follows is skipped.
 */
package dev.samp.sampcoasters.mixin.compat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.samp.sampcoasters.rivet.RivetHostKey;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity", remap = false)
public abstract class MergingGlueBlockEntityRivetMixin {
	/**
	 * Added to MERGE_DURATION, this gives a threshold of 12. With it, the hook acts only once
	 * ageTicks is 13 or more.
	 */
	private static final int MERGE_WAIT = 2;
	private static final int MERGE_DURATION = 10;

	@Shadow private BlockPos partnerPosition;
	@Shadow private boolean isController;
	@Shadow private int ageTicks;
	@Shadow private Rotation endRotation;

	@Shadow private void disassembleToPartner(Rotation rotation) {}

	@Shadow private void breakGlue() {}

	@Inject(method = "tick", at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/ServerSubLevel;getMassTracker()Ldev/ryanhcode/sable/api/physics/mass/MassData;", ordinal = 0), cancellable = true, require = 0)
	private void sampcoasters$mergeForeignSubLevelIntoRivet(CallbackInfo ci) {
		BlockEntity self = (BlockEntity) (Object) this;
		Level level = self.getLevel();
		// Only the server-side controller of a pair acts, and only after the merge delay has
		// passed. For example, with ageTicks at 12 the hook returns and the normal tick goes on.
		if (level == null || level.isClientSide() || !this.isController || this.ageTicks <= MERGE_WAIT + MERGE_DURATION || this.partnerPosition == null) {
			return;
		}

		SubLevel selfSubLevel = Sable.HELPER.getContaining(level, self.getBlockPos());
		SubLevel partnerSubLevel = Sable.HELPER.getContaining(level, this.partnerPosition);
		boolean selfIsRivet = RivetHostKey.isRivetSubLevel(selfSubLevel);
		boolean partnerIsRivet = RivetHostKey.isRivetSubLevel(partnerSubLevel);
		// If both sides are rivet sub-levels, or neither is, the normal glue merge handles the
		// pair unchanged.
		if (selfIsRivet == partnerIsRivet) {
			return;
		}
		BlockEntity partnerBE = level.getBlockEntity(this.partnerPosition);
		if (partnerBE == null || partnerBE == self || partnerBE.isRemoved()) {
			return;
		}

		// The glue is broken before either side is disassembled.
		this.breakGlue();
		// When self is not in a rivet sub-level, self disassembles toward the rivet partner.
		// Otherwise the partner does, using its own shadowed method reached through this mixin
		// cast.
		if (partnerIsRivet) {
			this.disassembleToPartner(this.endRotation);
		} else {
			((MergingGlueBlockEntityRivetMixin)(Object) partnerBE).disassembleToPartner(this.endRotation);
		}
		// Cancelling here skips the mass-tracker call and everything after it in this tick.
		ci.cancel();
	}
}
