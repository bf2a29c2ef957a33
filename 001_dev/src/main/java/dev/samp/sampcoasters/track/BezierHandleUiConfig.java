package dev.samp.sampcoasters.track;

/**
 * Client tuning for anchor Bézier handle gizmos: layout, pick radii, billboard sizes and colors.
 */
public final class BezierHandleUiConfig {
    private BezierHandleUiConfig() {}

    // --- Handle layout & shaft scale -----------------------------------------------------------

    /** Tilt gizmo distance from the anchor (blocks). */
    public static final float TILT_STALK_BLOCKS = 0.75F;
    /** Lift gizmo distance from the anchor (blocks). */
    public static final float LIFT_STALK_BLOCKS = 1.40F;

    /**
     * Ray pick radius around a handle (world blocks): minimum, growth per unit of distance, and maximum.
     */
    public static final double PICK_RADIUS_MIN_BLOCKS = 0.16D;
    /**
     * Pick radius grows 0.052 blocks per block of distance; e.g. at 20 blocks that gives 1.04,
     * inside the 0.16 to 2.25 clamp.
     */
    public static final double PICK_RADIUS_DISTANCE_FACTOR = 0.052D;
    public static final double PICK_RADIUS_MAX_BLOCKS = 2.25D;

    /** Half-size of thin tip wire boxes at tilt / lift handle ends (world blocks). */
    public static final double TIP_WIRE_BOX_HALF_BLOCKS = 0.2D;

    // --- Tangent billboard ---------------------------------------------------------------------

    /** Half-size of the tangent billboard quad (world blocks). */
    public static final float TANGENT_BILLBOARD_HALF_BLOCKS = 0.3F;

    /** Multiplier on the handle billboard size. */
    public static final float HANDLE_BILLBOARD_VISUAL_SCALE = 0.9F;

    /** Snap distance for the tangent guide plane (world blocks). */
    public static final double BEZIER_TANGENT_GUIDE_PLANE_SNAP_BLOCKS = 0.30D;

    // --- Lift marker ---------------------------------------------------------------------------

    public static final float LIFT_BILLBOARD_HALF_WIDTH_BLOCKS = 0.35F;
    /**
     * Equal half-width and half-height keep the lift marker square, 0.7 blocks per side.
     */
    public static final float LIFT_BILLBOARD_HALF_HEIGHT_BLOCKS = 0.35F;

    /** Quad at the tilt tip. */
    public static final float TILT_HANDLE_HALF_WIDTH_BLOCKS = 0.45F;
    /**
     * Tilt quad is 0.9 blocks per side, larger than the lift marker.
     */
    public static final float TILT_HANDLE_HALF_HEIGHT_BLOCKS = 0.45F;

    /** Stalk from anchor to each handle head. */
    public static final float HANDLE_ARM_HALF_WIDTH_BLOCKS = 0.0325F;
    /**
     * Cap half-size is three times the arm half-width.
     */
    public static final float HANDLE_ARM_CAP_HALF_BLOCKS = 0.0975F;

    // --- HUD tints -----------------------------------------------------------------------------

    /** Soft blue HUD tint for bezier edit mode. */
    public static final int BEZIER_EDIT_HUD_BLUE_RGB = 0xB3C3EF;

    /** Soft yellow HUD tint for a successful edit. */
    public static final int BEZIER_EDIT_HUD_SUCCESS_YELLOW_RGB = 0xFFDD55;

    // --- World outlines ------------------------------------------------------------------------
    /** Tangent handle stalk tint. */
    public static final int BEZIER_HANDLE_TANGENT_STALK_RGB = 0xB37C25;
    /**
     * Neutral grey outline for anchors in edit mode.
     */
    public static final int BEZIER_EDIT_ANCHOR_OUTLINE_RGB = 0x888888;

    /** Placement preview tints. */
    public static final int BEZIER_HANDLE_PREVIEW_VALID_RGB = 0x1D9CCF;

    /**
     * Shown when a previewed placement would be rejected.
     */
    public static final int BEZIER_HANDLE_PREVIEW_INVALID_RGB = 0xEA5C2B;

}
