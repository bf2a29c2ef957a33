package dev.samp.sampcoasters.track;

import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;

/**
 * Maps vanilla {@link DyeColor} to the stored tint word (opaque RGB in {@code 0x00RRGGBB})
 * and derives the muted colors used for rendering.
 */
public final class CoasterCurveTintColors {

    /** Minimum luma that dark dyes are brightened to for the preview outline. */
    private static final float PREVIEW_DIMMEST_DYE_MIN_LUMA = 0.52f;

    /**
     * Blend toward luminance so diffuse vanilla hues read slightly flatter.
     */
    private static final float VISUAL_DESATURATION = 0.14f;

    private CoasterCurveTintColors() {}

    /** Diffuse packed as {@code 0x00RRGGBB}, ignoring any stray alpha in the vanilla constant. */
    public static int diffuseRgbFromDye(DyeColor dye) {
        return dye.getTextureDiffuseColor() & 0xFF_FFFF;
    }

    /**
     * Diffuse for the dye preview outline. Dark dyes are brightened to a minimum luma;
     * black is left as vanilla.
     */
    public static int diffuseRgbForDyePreviewOutline(DyeColor dye) {
        return dye == DyeColor.BLACK
                ? diffuseRgbFromDye(dye)
                : boostDarkDiffuseForPreview(diffuseRgbFromDye(dye));
    }

    private static int boostDarkDiffuseForPreview(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;
        float y = 0.2126f * rf + 0.7152f * gf + 0.0722f * bf;
        // Bright enough or near-zero luma stays untouched; otherwise scale up to the minimum luma.
        if (y >= PREVIEW_DIMMEST_DYE_MIN_LUMA || y < 1.0e-6f) {
            return rgb;
        }
        // Example: y=0.26 gives s=2.0, so a channel of 0.30 becomes 0.60. Saturated channels are
        // clamped at 255, which can leave the luma below the target.
        float s = PREVIEW_DIMMEST_DYE_MIN_LUMA / y;
        int r2 = Mth.clamp(Mth.floor(rf * s * 255f), 0, 255);
        int g2 = Mth.clamp(Mth.floor(gf * s * 255f), 0, 255);
        int b2 = Mth.clamp(Mth.floor(bf * s * 255f), 0, 255);
        return (r2 << 16) | (g2 << 8) | b2;
    }

    /**
     * Lowers saturation toward luminance for display.
     */
    public static int diffuseRgbWithVisualMuting(int diffuseRgbPacked) {
        return mutedDiffuseRgb(diffuseRgbPacked & 0xFF_FFFF);
    }

    /**
     * Muted RGB with the alpha lane cleared, for use as a vertex color multiplier.
     */
    public static int vertexColorMultiplierRgb(int diffuseRgb) {
        return mutedDiffuseRgb(diffuseRgb & 0xFF_FFFF) & 0xFF_FFFF;
    }

    /** Beams additionally get a slight blend toward a cool blue-grey. */
    public static int beamVertexColorMultiplierRgb(int diffuseRgb) {
        return beamDiffuseRgbOnly(mutedDiffuseRgb(diffuseRgb & 0xFF_FFFF)) & 0xFF_FFFF;
    }

    private static int mutedDiffuseRgb(int rgb) {
        // Unpainted stays 0, so muting never turns an empty slot into a visible grey.
        if ((rgb & 0xFF_FFFF) == 0) return 0;
        final int r = (rgb >> 16) & 0xFF;
        final int g = (rgb >> 8) & 0xFF;
        final int b = rgb & 0xFF;
        // Luma is worked out in 0–255 units here, unlike the 0–1 units in
        // boostDarkDiffuseForPreview.
        final float y = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        // Example: with a weight of 0.14 and y=100, r=200 becomes floor(200 + 0.14·(100−200)) =
        // 186.
        int r2 = Mth.clamp(Mth.floor(Mth.lerp(VISUAL_DESATURATION, r, y)), 0, 255);
        int g2 = Mth.clamp(Mth.floor(Mth.lerp(VISUAL_DESATURATION, g, y)), 0, 255);
        int b2 = Mth.clamp(Mth.floor(Mth.lerp(VISUAL_DESATURATION, b, y)), 0, 255);
        return (r2 << 16) | (g2 << 8) | b2;
    }

    private static int beamDiffuseRgbOnly(int diffuseRgb) {
        final int r = (diffuseRgb >> 16) & 0xFF;
        final int g = (diffuseRgb >> 8) & 0xFF;
        final int b = diffuseRgb & 0xFF;
        final float rf = r / 255f;
        final float gf = g / 255f;
        final float bf = b / 255f;
        final float wCool = 0.10f;
        final float cr = 0.48f;
        final float cg = 0.56f;
        final float cb = 0.82f;
        // Each channel moves 10% toward the cool target. For example, a red of 1.0 becomes 0.948,
        // which is 241.
        return Mth.clamp(Mth.floor(Mth.lerp(wCool, rf, cr) * 255f), 0, 255) << 16
                | Mth.clamp(Mth.floor(Mth.lerp(wCool, gf, cg) * 255f), 0, 255) << 8
                | Mth.clamp(Mth.floor(Mth.lerp(wCool, bf, cb) * 255f), 0, 255);
    }

}
