package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.Config;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Shared gauge, bake and placement constants for coaster tracks.
 */
public final class CoasterTrackGauge {
    public static final float BAKE_RAIL_HALF_WIDTH_SCALE = 0.8f;

    public static final float BAKE_RAIL_HALF_GAUGE_BLOCKS = 0.965f;

    public static final float BAKE_TRACK_MODEL_Y_LIFT = 0.375f;
    /** Same as {@link #BAKE_TRACK_MODEL_Y_LIFT}. */
    public static final float BAKE_TRACK_MODEL_Y_LIFT_ASCENDING = BAKE_TRACK_MODEL_Y_LIFT;
    /**
     * Extra Y added to {@link #BAKE_TRACK_MODEL_Y_LIFT} for the <strong>middle</strong> of anchor girder triples.
     */
    public static final float BAKE_CENTER_BEAM_EXTRA_Y = -0.4375f;
    /**
     * Extra Y added to {@link #BAKE_TRACK_MODEL_Y_LIFT} for anchor junction plates.
     */
    public static final float BAKE_ANCHOR_JUNCTION_PLATE_EXTRA_Y = -1f;

    /** Top center Y of anchor junction plates; pixel 12 of 16. */
    public static final float BAKE_ANCHOR_JUNCTION_PLATE_TOP_CENTER_Y = 12.0f / 16.0f;

    public static final float BAKE_TIE_MESH_CENTER_X = 0.5f;
    public static final float BAKE_TIE_MESH_CENTER_Y = -0.1315f;
    public static final float BAKE_TIE_MESH_CENTER_Z = 0.25f;
    public static final float BAKE_OPEN_END_TIE_PLATE_LOCAL_Y = BAKE_TIE_MESH_CENTER_Y + 1.0f;
    public static final float BAKE_JUNCTION_TIE_LOCAL_Y = BAKE_TIE_MESH_CENTER_Y;

    public static final float BAKE_ANCHOR_GIRDER_MODEL_PIVOT_X = -0.5f;
    public static final float BAKE_ANCHOR_GIRDER_MODEL_PIVOT_Y = 0.0f;
    public static final float BAKE_ANCHOR_GIRDER_MODEL_PIVOT_Z = -0.5f;
    public static final float BAKE_ANCHOR_GIRDER_REFERENCE_HEIGHT_BLOCKS = 1.0f;
    /**
     * Minimum horizontal run (blocks) along a triple chord for anchor girders.
     */
    public static final float BAKE_ANCHOR_GIRDER_MIN_SPAN_BLOCKS = 0.125f;

    /**
     * Offset (blocks) subtracted from the span in {@link #anchorGirderHybridSegmentCount(double)}.
     */
    public static final float BAKE_ANCHOR_GIRDER_HYBRID_SEGMENT_OFFSET_BLOCKS = 0.45f;

    /**
     * Number of girder segments for a span: {@code max(1, 1 + floor(span − offset))}.
     */
    public static int anchorGirderHybridSegmentCount(final double groundChordSpanBlocks) {
        // With offset 0.45, a span of 0.45 gives 1 segment, 1.45 gives 2 and 2.2 gives 2; spans
        // below 0.45 are clamped to 1.
        final double shifted = groundChordSpanBlocks - (double) BAKE_ANCHOR_GIRDER_HYBRID_SEGMENT_OFFSET_BLOCKS;
        // The cast truncates toward zero but floor has already been applied, so negative shifts
        // still give a value of at most 1 before max.
        return Math.max(1, 1 + (int) Math.floor(shifted));
    }
    /**
     * Index stride between cross-tie bake items inside a curve. Every N index-cells contain one tie.
     */
    public static final int BAKE_CURVE_TIE_STRIDE = 2;

    /**
     * Target world distance between neighboring cross-tie centers.
     */
    public static final float CURVE_TIE_TARGET_SEPARATION_BLOCKS = 1.0f;

    public static final float BEZIER_LIFT_MIN_BLOCKS = 0.25f;
    public static final float BEZIER_LIFT_MAX_BLOCKS = 2.5f;

    /**
     * The tilt range is -90 to +90 degrees, expressed in radians.
     */
    public static final float BEZIER_TILT_MIN_RADIANS = -90f * (float) (Math.PI / 180.0);
    public static final float BEZIER_TILT_MAX_RADIANS = 90f * (float) (Math.PI / 180.0);

    /** 15° per snap step. */
    public static final float BEZIER_TILT_SNAP_STEP_RADIANS = (float) (Math.PI / 12.0);

    /**
     * Maximum angle (radians) by which a neighboring tilt may differ.
     */
    public static final float BEZIER_TILT_NEIGHBOR_MAX_AWAY_RADIANS = (float) (Math.PI / 2.0);

    /**
     * Maximum handle length as a fraction of the chord length.
     */
    public static final double BEZIER_HANDLE_MAX_CHORD_FRACTION = 0.7;

    /**
     * Cap on how far a handle may deviate (in radians) from its axis.
     */
    public static final float BEZIER_HANDLE_MAX_AXIS_AWAY_RADIANS = (float) Math.toRadians(60.0);

    /**
     * Cap on how far a hub handle may deviate (in radians) from its axis.
     */
    public static final float BEZIER_HANDLE_HUB_MAX_AXIS_AWAY_RADIANS = (float) Math.toRadians(60.0);

    /**
     * Default raise above the clicked face (+Y) for newly created anchors, in blocks.
     */
    public static final float ANCHOR_DEFAULT_LIFT_BLOCKS = 0.5f;

    /**
     * World Y offset (blocks) applied to the anchor center after lift.
     */
    public static final float ANCHOR_CENTER_GLOBAL_Y_OFFSET_BLOCKS = 0.0f;

    public static final int ANCHOR_OPTIMIZER_MAX_AXIS_CANDIDATES = 120;
    public static final int ANCHOR_OPTIMIZER_MAX_PAIR_CANDIDATES = 40;
    public static final int ANCHOR_OPTIMIZER_SMOOTHNESS_SAMPLES = 14;

    public static final double ANCHOR_PLACEMENT_MAX_HANDLE_PERP_TO_CHORD_RATIO = 0.85;
    public static final double ANCHOR_PLACEMENT_MAX_HANDLE_PAST_ENDPOINT_RATIO = 0.6;
    public static final double ANCHOR_PLACEMENT_MAX_CHORD_PARAM_DROP_PER_STEP = 0.035;

    public static final double ANCHOR_PLACEMENT_ALT_SUPPRESS_MIN_CURVE_RADIUS_BLOCKS = 2.0;

    public static final double ANCHOR_PLACEMENT_ALT_SUPPRESS_MIN_RADIUS_END_REGION = 0.25;
    public static final int ANCHOR_PLACEMENT_ALT_SUPPRESS_MIN_RADIUS_END_SAMPLES = 7;

    /**
     * Minimum angle between consecutive placement legs. See {@link #anchorPlacementMinLegAngleMaxDot()}.
     */
    public static final float ANCHOR_PLACEMENT_MIN_LEG_ANGLE_RADIANS = (float) Math.toRadians(80.0);

    /**
     * Cosine of {@link #ANCHOR_PLACEMENT_MIN_LEG_ANGLE_RADIANS}.
     */
    public static double anchorPlacementMinLegAngleMaxDot() {
        // The cosine falls as the angle grows, so a dot product above this value (cos 80° ≈ 0.174)
        // means the legs meet at less than the minimum angle.
        return Math.cos(ANCHOR_PLACEMENT_MIN_LEG_ANGLE_RADIANS);
    }

    public static final double ANCHOR_PLACEMENT_COPLANAR_FACING_DOT_EPS = 0.001;
    public static final double ANCHOR_PLACEMENT_COPLANAR_MIN_CROSS_LEN_SQ = 1.0e-6;

    public static final double ANCHOR_PLACEMENT_PLANE_AXIS_COMPONENT_EPS = 1.0e-4;

    /**
     * A dot product of at most -0.99 treats two directions as nearly opposite, within about 8
     * degrees of straight back.
     */
    public static final double ANCHOR_PLACEMENT_PLANE_COLINEAR_BACKTRACK_MAX_DOT = -0.99;

    public static final float CURVE_RUNTIME_WORLD_Y_OFFSET = -3.0f / 16.0f;
    /**
     * World Y offset (blocks) used for rail hit detection.
     */
    public static final float CURVE_RUNTIME_INTERACTION_WORLD_Y_OFFSET = -2.0f / 16.0f;
    public static final float PREVIEW_EXTRA_WORLD_Y_NON_UP_FACING = 0.0f;

    /**
     * World-space lift from the spine to the rail for placement previews.
     */
    public static final float CREATE_PREVIEW_SPINE_TO_RAIL_Y = 0.25f;
    public static final float BAKE_BEZIER_ITERATOR_WORLD_Y_OFFSET = 0.1875f;
    public static final float GRAPH_PATH_CENTER_OFFSET_Y = 0f;

    /** Extra local +Y lift for the graph path center. */
    public static final float GRAPH_PATH_CENTER_LOCAL_OFFSET_BLOCKS = 1f / 16f;

    /**
     * Straight extension length (blocks) at a coaster <em>open</em> end.
     */
    public static final float GRAPH_OPEN_END_STRAIGHT_EXTENSION_BLOCKS = 0.5f;
    public static final float OPEN_END_STRAIGHT_EXTENSION_MIN_BLOCKS = 0.15f;
    public static final float OPEN_END_STRAIGHT_EXTENSION_MAX_BLOCKS = 1.25f;
    public static final float OPEN_END_STRAIGHT_EXTENSION_SNAP_TOLERANCE_BLOCKS = 0.08f;

    /** Survival dig scale for coaster curves when no pickaxe is held. */
    public static final float CURVE_SURVIVAL_DIG_SCALE_DEFAULT = 0.125f;
    /**
     * Survival dig scale when {@link ItemTags#PICKAXES} is in either hand.
     */
    public static final float CURVE_SURVIVAL_DIG_SCALE_PICKAXE = 0.5f;

    public static float curveInteractionLift() {
        return 0.375f;
    }

    /** Rail pair half-gap for hover outline / ghost. */
    public static float coasterPreviewRailHalfGauge() {
        return 0.772f;
    }

    /** Vertical spine bump (+Y) for coaster previews. */
    public static float coasterPreviewSpineVerticalBumpBlocks() {
        return 0.625f;
    }

    /** Spine bump minus 3/16 block. */
    public static float coasterPreviewCurveLiftAlongFaceUp() {
        // 0.625 − 0.1875 gives 0.4375 blocks.
        return coasterPreviewSpineVerticalBumpBlocks() - 0.1875f;
    }

    /** World Y offset for preview rails. */
    public static float coasterPreviewRailWorldYOffsetBlocks() {
        return 0.0f;
    }

    /**
     * Max endpoint span (blocks) for coaster curves, taken from {@link Config#maxTrackConnectionSpanBlocks()}.
     */
    public static int maxCoasterCurveEndpointSpanBlocks() {
        return Config.maxTrackConnectionSpanBlocks();
    }

    /**
     * The widening to long happens before the multiply, so large config spans cannot overflow int
     * when squared.
     */
    public static long maxCoasterCurveEndpointSpanBlocksSq() {
        final int n = maxCoasterCurveEndpointSpanBlocks();
        return (long) n * n;
    }

    /**
     * Interaction range for coaster curve packets: four times the max endpoint span plus a margin.
     */
    public static int maxCoasterCurvePacketInteractionRangeBlocks() {
        // For example, a 64-block span gives 64 × 4 + 16 = 272 blocks.
        return maxCoasterCurveEndpointSpanBlocks() * 4 + 16;
    }

    /**
     * Per-hit progress scale for coaster curves; higher when {@link ItemTags#PICKAXES} is in either hand.
     */
    public static float survivalCurveDigScale(final Player player) {
        return isHoldingPickaxe(player) ? CURVE_SURVIVAL_DIG_SCALE_PICKAXE : CURVE_SURVIVAL_DIG_SCALE_DEFAULT;
    }

    /**
     * Either hand counts, so a pickaxe in the off hand also raises the dig scale.
     */
    private static boolean isHoldingPickaxe(final Player player) {
        return player.getMainHandItem().is(ItemTags.PICKAXES) || player.getOffhandItem().is(ItemTags.PICKAXES);
    }

    /** Bezier connection currently being baked on this thread. */
    public static final ThreadLocal<BezierConnection> BAKE_BEZIER = new ThreadLocal<>();

    /**
     * Bezier connection currently being resolved on this thread.
     */
    public static final ThreadLocal<BezierConnection> RESOLVING_BEZIER = new ThreadLocal<>();

    private CoasterTrackGauge() {
    }

    @Nullable
    public static BezierConnection bakingBezier() {
        return BAKE_BEZIER.get();
    }

    @Nullable
    public static BezierConnection resolvingBezier() {
        return RESOLVING_BEZIER.get();
    }
}
