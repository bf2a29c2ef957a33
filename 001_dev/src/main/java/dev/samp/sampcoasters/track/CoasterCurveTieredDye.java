package dev.samp.sampcoasters.track;

/**
 * Pure rules for tiered curve paint slots (rail + beam diffuse RGBs, opaque {@code 0xRRGGBB}).
 * A value of 0 means unpainted.
 */
public final class CoasterCurveTieredDye {

    private CoasterCurveTieredDye() {}

    /**
     * @param consumeDye whether the dye is used up by this step
     */
    public record DyeStep(int newRailRgb, int newBeamRgb, boolean consumeDye) {}

    /**
     * @param clearedRgbForParticles RGB of the tier that was cleared, for particles; 0 when nothing was cleared
     */
    public record AxeStep(int newRailRgb, int newBeamRgb, int clearedRgbForParticles) {
        /**
         * An axe step clears something whenever a tier was nonzero, so a cleared color of 0 means
         * both tiers were already empty.
         */
        public boolean isNoOp() {
            return clearedRgbForParticles == 0;
        }
    }

    /** A dye repaints the rail unless the rail already has it; then it paints the beam. */
    public static DyeStep nextDyeStep(int railRgb, int beamRgb, int dyeDiffuseRgb) {
        // Any alpha bits are masked off so a stray alpha byte cannot make equal colors compare as
        // different.
        final int d = dyeDiffuseRgb & 0xFF_FFFF;
        final int rail = railRgb & 0xFF_FFFF;
        final int beam = beamRgb & 0xFF_FFFF;
        if (rail == 0) {
            return new DyeStep(d, beam, true);
        }
        if (rail != d) {
            return new DyeStep(d, beam, true);
        }
        // When the rail and beam both already match the dye, the step keeps the dye and changes
        // nothing.
        return beam == d
                ? new DyeStep(rail, beam, false)
                : new DyeStep(rail, d, true);
    }

    public static AxeStep nextAxeStep(int railRgb, int beamRgb) {
        final int rail = railRgb & 0xFF_FFFF;
        final int beam = beamRgb & 0xFF_FFFF;
        // The beam is cleared before the rail, the reverse of the order a dye fills them.
        if (beam != 0) {
            return new AxeStep(rail, 0, beam);
        }
        if (rail != 0) {
            return new AxeStep(0, 0, rail);
        }
        return new AxeStep(0, 0, 0);
    }
}
