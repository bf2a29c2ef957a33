/*
 * Handles placing, opening and removing powered track sections on the client while a powered track
 * item is held. A use-key press acts on a hovered section of the held mode (open it, or remove it
 * when sneaking), records a start point, or sends a commit from that start to the aimed end once
 * the preview accepts the route. Each tick counts down the press cooldown, refreshes cached
 * outlines of nearby placed sections at most every ten game ticks, and draws them along with the
 * pending start marker, the preview and a hover tip. The key handler and the tick share static
 * state: the selected start, the cooldown, the PLACED cache and the DRAWN key set, which is used
 * to remove outlines that were not redrawn.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.Create;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftEndRef;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpan;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.effector.section.PoweredSection;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionIndex;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionPaths;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionPayloads;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class PoweredSectionPlacementClient {

    /**
     * Outliner key prefixes. Placed sections add "_" and the section id so each section gets its
     * own keys, and drawOutline then adds further suffixes for each rail, cap and box.
     */
    private static final String KEY_START = "sampcoasters_section_start";
    private static final String KEY_END = "sampcoasters_section_end";
    private static final String KEY_PREVIEW = "sampcoasters_section_preview";
    private static final String KEY_PLACED = "sampcoasters_section_placed";

    /**
     * RGB color for a preview whose path is longer than the 256-block limit.
     */
    private static final int INVALID = 0xFF4747;

    /**
     * Base distance for showing placed sections, to which rebuildPlaced adds each section's
     * length. For example, a 40-block section is rebuilt while its owner anchor is within 136
     * blocks.
     */
    private static final double SHOW_RADIUS = 96.0;
    /**
     * Target distance between sampled outline points. RAIL_OFFSET is each rail's sideways distance
     * from the center, and LIFT raises the center along the track's up axis.
     */
    private static final double SPACING = 0.75;
    private static final double RAIL_OFFSET = 0.62;
    private static final double LIFT = 0.12;
    /**
     * Minimum number of game ticks between rebuilds of the PLACED cache.
     */
    private static final int REBUILD_TICKS = 10;

    /**
     * Start point chosen by the first press. Null means no placement is in progress. clientTick
     * clears it whenever no powered item is held.
     */
    @Nullable
    private static ChainLiftEndRef selected;
    /**
     * Ticks left during which presses are swallowed. Each handled press sets it to 6, and
     * clientTick lowers it by one per tick.
     */
    private static int cooldown;
    /**
     * Outlines of placed sections keyed by section id. rebuildPlaced replaces the whole map.
     */
    private static final Map<Long, Outline> PLACED = new HashMap<>();
    /**
     * Starts far in the past so that the first tick always rebuilds.
     */
    private static long lastRebuild = -1_000_000L;
    /**
     * Keys drawn in the previous tick. clientTick's finally block compares them with the current
     * tick's keys to remove outlines that are no longer shown.
     */
    private static final Set<Object> DRAWN = new HashSet<>();

    private PoweredSectionPlacementClient() {
    }

    /**
     * Left and right rail points, plus a center and basis at each end. pointOutline builds one
     * with empty rails and identical ends to mark a single point.
     */
    private record Outline(List<Vec3> left, List<Vec3> right,
        Vec3 startCenter, CoasterPathTrackFrame.TrackBasis startBasis,
        Vec3 endCenter, CoasterPathTrackFrame.TrackBasis endBasis) {
    }

    /**
     * The main hand takes precedence over the off hand. Null means neither hand holds a powered
     * track item.
     */
    @Nullable
    private static AnchorMode held(LocalPlayer player) {
        AnchorMode main = PoweredTrackItem.modeOf(player.getMainHandItem());
        return main != null ? main : PoweredTrackItem.modeOf(player.getOffhandItem());
    }

    /**
     * Returns true to consume the press, including during the cooldown and when an active
     * selection has no valid preview. Returns false to let normal item use proceed when there is
     * no player or level, a screen is open, no powered item is held, or nothing is aimed at.
     */
    public static boolean onUseItemKey(InteractionHand hand) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || McClientCompat.screen(mc) != null) {
            return false;
        }
        AnchorMode mode = held(mc.player);
        if (mode == null) {
            return false;
        }
        // While the cooldown runs, the press is consumed without any action, so repeated key
        // events do nothing.
        if (cooldown > 0) {
            return true;
        }
        cooldown = 6;
        boolean sneaking = mc.player.isShiftKeyDown();

        // With no start selected, a hovered section of the held mode is opened or removed. This is
        // skipped when the crosshair is on an anchor block, because that aim starts a selection
        // instead.
        if (selected == null) {
            PoweredSectionIndex.Hit onSection = hoveredSection(mc, mode);
            if (onSection != null && directAnchorLook(mc) == null) {
                BlockPos owner = onSection.owner().getBlockPos();
                if (sneaking) {
                    send(new PoweredSectionPayloads.Remove(owner, onSection.section().id()));
                } else {
                    send(new PoweredSectionPayloads.Open(owner, onSection.section().id()));
                }
                mc.player.swing(hand);
                return true;
            }
            // Sneaking with no section to remove falls through to normal use.
            if (sneaking) {
                return false;
            }
            ChainLiftEndRef start = aimedPoint(mc);
            if (start == null) {
                return false;
            }
            selected = start;
            mc.player.swing(hand);
            // The sound plays at the crosshair hit location, or at the player when there is no hit
            // result.
            Vec3 at = mc.hitResult != null ? mc.hitResult.getLocation() : mc.player.position();
            mc.level.playLocalSound(at.x, at.y, at.z, SampCoastersSoundEvents.SECTION_START.get(),
                SoundSource.BLOCKS, 0.7F, 1.0F, false);
            return true;
        }

        // Sneaking while a start is selected cancels the selection.
        if (sneaking) {
            clearSelection();
            return true;
        }
        Preview preview = preview(mc);
        // An incomplete or over-long preview keeps the selection so the player can aim again. The
        // press is still consumed.
        if (preview.path == null || !preview.valid || preview.end == null) {
            return true;
        }
        // The commit carries only the two endpoint refs, not the previewed path.
        send(new PoweredSectionPayloads.Commit(selected, preview.end));
        mc.player.swing(hand);
        clearSelection();
        return true;
    }

    private static void send(CustomPacketPayload payload) {
        PacketSend.sendToServer(payload);
    }

    /**
     * Called each client tick, even without a player, so the cooldown and outline cleanup always
     * run.
     */
    public static void clientTick(Minecraft mc) {
        if (cooldown > 0) {
            cooldown--;
        }
        Outliner outliner = CoasterOverlayOutliner.INSTANCE;
        outliner.tickOutlines();
        // Collects every outliner key shown this tick. The finally block uses it to drop stale
        // outlines.
        Set<Object> drawing = new HashSet<>();
        try {
            if (mc.player == null || mc.level == null) {
                return;
            }
            AnchorMode mode = held(mc.player);
            // Switching away from the item also abandons any pending start. Returning here leaves
            // drawing empty, so the finally block removes every outline.
            if (mode == null) {
                selected = null;
                return;
            }
            Level level = mc.level;
            long time = level.getGameTime();
            float pt = AnimationTickHolder.getPartialTicks(level);
            int color = mode.color(time);
            // rebuildPlaced throttles itself, so most ticks reuse the cached PLACED outlines.
            rebuildPlaced(level, mc.player.position(), pt, time);

            PoweredSectionIndex.Hit hovered = null;
            // A hover is looked up only when no start is selected. Errors are logged and treated
            // as no hover, so placed outlines still draw.
            try {
                hovered = selected == null ? hoveredSection(mc, mode) : null;
            } catch (Throwable t) {
                CoasterDiag.log("[COASTER-SECTION] hover lookup failed", t);
            }
            for (CoasterAnchorpointBlockEntity anchor : PoweredSectionIndex.anchors(level)) {
                for (PoweredSection s : anchor.poweredSections()) {
                    Outline o = PLACED.get(s.id());
                    if (o == null) {
                        continue;
                    }
                    // The hovered section is drawn with a brightened color and a wider line.
                    boolean hot = hovered != null && hovered.section().id() == s.id();
                    int c = hot ? brighten(s.mode().color(time)) : s.mode().color(time);
                    drawOutline(outliner, drawing, KEY_PLACED + "_" + s.id(), o, c, hot ? 0.10F : 0.07F);
                }
            }

            // With a screen open, placed outlines stay visible, but the markers, preview and tips
            // are skipped.
            if (McClientCompat.screen(mc) != null) {
                return;
            }

            if (selected == null) {
                showIdleTip(mc, mode, hovered);
                return;
            }

            Preview preview = preview(mc);
            // The start marker always uses the mode color. The preview switches to red when it is
            // too long.
            int c = preview.valid ? color : INVALID;

            Outline startMark = pointOutline(level, selected, pt);
            if (startMark != null) {
                SplineOrientedBoxOutlineRenderer.show(outliner, KEY_START, startMark.startCenter(), startMark.startBasis(), color);
                markBox(drawing, KEY_START);
            }
            if (preview.path != null) {
                Outline o = outlineOf(level, preview.path, pt);
                if (o != null) {
                    drawOutline(outliner, drawing, KEY_PREVIEW, o, c, 0.07F);
                }
            } else if (preview.endMarker != null) {
                SplineOrientedBoxOutlineRenderer.show(outliner, KEY_END, preview.endMarker.startCenter(),
                    preview.endMarker.startBasis(), c);
                markBox(drawing, KEY_END);
            }

            MutableComponent tip;
            if (preview.path == null) {
                tip = Component.translatable("sampcoasters.section.aim", modeName(mode));
            } else if (preview.valid) {
                tip = Component.translatable("sampcoasters.section.preview",
                    modeName(mode), String.format(Locale.ROOT, "%.1f", preview.path.totalLength()));
            } else {
                // The 256 in this message matches the length limit applied in preview.
                tip = Component.translatable("sampcoasters.section.too_long",
                    256).withStyle(ChatFormatting.RED);
            }
            Create.VALUE_SETTINGS_HANDLER.showHoverTip(mc, List.of(tip));
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER-SECTION] section outline tick failed", t);
        } finally {
            // Runs on every exit, including early returns and exceptions. Any key from the last
            // tick that is missing from this tick is removed from the outliner.
            for (Object key : DRAWN) {
                if (!drawing.contains(key)) {
                    outliner.remove(key);
                }
            }
            DRAWN.clear();
            DRAWN.addAll(drawing);
        }
    }

    /**
     * A hovered section takes precedence. Its tip shows the mode item's name, the length to one
     * decimal place and the section's percent value.
     */
    private static void showIdleTip(Minecraft mc, AnchorMode mode, @Nullable PoweredSectionIndex.Hit hovered) {
        if (hovered != null) {
            PoweredSection s = hovered.section();
            Create.VALUE_SETTINGS_HANDLER.showHoverTip(mc, List.of(
                Component.translatable("sampcoasters.section.hover",
                    PoweredTrackItem.stackFor(s.mode()).getHoverName(),
                    String.format(Locale.ROOT, "%.1f", s.length()), s.percent())));
            return;
        }
        // Otherwise a start prompt appears only when the crosshair resolves to a usable point.
        if (aimedPoint(mc) != null) {
            Create.VALUE_SETTINGS_HANDLER.showHoverTip(mc,
                List.of(Component.translatable("sampcoasters.section.start_here", modeName(mode))));
        }
    }

    /**
     * path is null when there is no end or no route. valid requires a path of at most 256 blocks.
     * endMarker is set only when path is null.
     */
    private record Preview(@Nullable CoasterPathGraphSpans.SpanPath path, boolean valid,
        @Nullable ChainLiftEndRef end, @Nullable Outline endMarker) {
    }

    private static Preview preview(Minecraft mc) {
        if (selected == null || mc.level == null) {
            return new Preview(null, false, null, null);
        }
        ChainLiftEndRef end = aimedPoint(mc);
        // Aiming back at the selected start gives an empty preview.
        if (end == null || end.equals(selected)) {
            return new Preview(null, false, null, null);
        }
        var graph = CoasterPathGraphManagerClient.get(mc.level);
        // Resolved against the client's graph on every tick and on every commit press.
        CoasterPathGraphSpans.SpanPath path = PoweredSectionPaths.resolve(mc.level, graph, selected, end, 0.0);
        Outline marker = path == null
            ? pointOutline(mc.level, end, AnimationTickHolder.getPartialTicks(mc.level)) : null;
        return new Preview(path, path != null && path.totalLength() <= 256.0,
            end, marker);
    }

    @Nullable
    private static ChainLiftEndRef aimedPoint(Minecraft mc) {
        BlockPos anchor = directAnchorLook(mc);
        if (anchor != null) {
            return ChainLiftEndRef.anchor(anchor.immutable());
        }
        CoasterPathTrackFrame.GraphHit hit = hoveredCurveHit(mc);
        return hit == null ? null : PoweredSectionPaths.curveRef(hit);
    }

    @Nullable
    private static BlockPos directAnchorLook(Minecraft mc) {
        // Only anchorpoint blocks whose entity reports at least one leg count as an aimed anchor.
        if (mc.hitResult instanceof BlockHitResult bhr
            && mc.hitResult.getType() == HitResult.Type.BLOCK
            && mc.level != null) {
            BlockPos pos = bhr.getBlockPos();
            if (mc.level.getBlockState(pos).getBlock() instanceof CoasterAnchorpointBlock
                && mc.level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be
                && be.legCount() >= 1) {
                return pos;
            }
        }
        return null;
    }

    /**
     * An active AnchorPeerCurveHit counts as looking at a curve. Otherwise the crosshair must not
     * be on a block, and Create's track outline must have a result.
     */
    private static boolean lookingAtCurve(Minecraft mc) {
        if (AnchorPeerCurveHit.isActive()) {
            return true;
        }
        var hit = mc.hitResult;
        return (hit == null || hit.getType() != HitResult.Type.BLOCK)
            && TrackBlockOutline.result != null;
    }

    @Nullable
    private static CoasterPathTrackFrame.GraphHit hoveredCurveHit(Minecraft mc) {
        if (mc.level == null || !lookingAtCurve(mc)) {
            return null;
        }
        // Maps the hovered Bezier curve to its graph edges, then picks the nearest graph point
        // within 64 blocks. The limit is passed as a squared distance.
        var hovered = CoasterTrackOpenEndpointOutlineClient.resolveHoveredCoasterCurve(mc);
        if (hovered == null) {
            return null;
        }
        var graph = CoasterPathGraphManagerClient.get(mc.level);
        List<CoasterPathEdge> edges = CoasterPathGraphManager.edgesForBezier(graph, hovered.bc());
        return edges.isEmpty() ? null
            : CoasterPathTrackFrame.nearestGraphHit(
                mc.level, edges, hovered.hoverWorld(), 64.0 * 64.0, 0.0);
    }

    @Nullable
    private static PoweredSectionIndex.Hit hoveredSection(Minecraft mc, AnchorMode mode) {
        CoasterPathTrackFrame.GraphHit hit = hoveredCurveHit(mc);
        if (hit == null) {
            return null;
        }
        for (PoweredSectionIndex.Hit h : PoweredSectionIndex.at(mc.level, hit)) {
            if (h.section().mode() == mode) {
                return h;
            }
        }
        return null;
    }

    private static void rebuildPlaced(Level level, Vec3 around, float pt, long time) {
        // Skips the rebuild when fewer than REBUILD_TICKS have passed. The second condition forces
        // a rebuild if game time went backwards. For example, with lastRebuild at 100 and time at
        // 50, the difference of -50 is under 10, but 50 < 100, so the rebuild runs.
        if (time - lastRebuild < REBUILD_TICKS && time >= lastRebuild) {
            return;
        }
        lastRebuild = time;
        Map<Long, Outline> fresh = new HashMap<>();
        for (CoasterAnchorpointBlockEntity anchor : PoweredSectionIndex.anchors(level)) {
            double anchorDistSq = anchor.getBlockPos().distToCenterSqr(around);
            for (PoweredSection s : anchor.poweredSections()) {
                double reach = SHOW_RADIUS + s.length();
                // Distance is measured to the owner anchor's block center and compared as squared
                // values.
                if (anchorDistSq > reach * reach) {
                    continue;
                }
                // Binds the committed segments to the current graph. A null result skips the
                // section, so no outline is drawn for it.
                CoasterPathGraphSpans.SpanPath path = ChainLiftSpan.rebindCommittedSpan(
                    level, s.segments(), s.length(), 0.0);
                if (path == null) {
                    continue;
                }
                Outline o = outlineOf(level, path, pt);
                if (o != null) {
                    fresh.put(s.id(), o);
                }
            }
        }
        // Replacing the contents drops sections that were removed or moved out of range.
        PLACED.clear();
        PLACED.putAll(fresh);
    }

    @Nullable
    private static Outline outlineOf(Level level, CoasterPathGraphSpans.SpanPath path, float pt) {
        var sampler = CoasterPathGraphSpans.SpanArcSampler.of(level, path, pt);
        double total = sampler.totalLength();
        if (total <= 1.0e-6) {
            return null;
        }
        // Sample count, clamped to the range 2 to 360. For example, a total of 10 gives
        // ceil(13.33) + 1 = 15 samples. At 500 blocks the clamp to 360 spreads the points about
        // 1.39 apart.
        int count = Math.max(2, Math.min(360, (int) Math.ceil(total / SPACING) + 1));
        List<Vec3> left = new ArrayList<>(count);
        List<Vec3> right = new ArrayList<>(count);
        Vec3 c0 = null, c1 = null;
        CoasterPathTrackFrame.TrackBasis b0 = null, b1 = null;
        for (int i = 0; i < count; i++) {
            // s runs from 0 to total inclusive. It is clamped just below total so that the last
            // sample stays on the path.
            double s = total * i / (count - 1);
            var hit = sampler.sampleGraphHit(level, Math.min(total - 1.0e-6, s), pt);
            // Failed samples are skipped, so the rails can hold fewer than count points.
            if (hit == null) {
                continue;
            }
            Vec3[] frame = frameAt(level, hit, pt);
            if (frame == null) {
                continue;
            }
            Vec3 center = frame[0].add(frame[3].scale(LIFT));
            left.add(center.subtract(frame[2].scale(RAIL_OFFSET)));
            right.add(center.add(frame[2].scale(RAIL_OFFSET)));
            CoasterPathTrackFrame.TrackBasis basis = new CoasterPathTrackFrame.TrackBasis(frame[1], frame[2], frame[3]);
            // The first successful sample fixes the start. Every later sample overwrites the end.
            if (c0 == null) {
                c0 = center;
                b0 = basis;
            }
            c1 = center;
            b1 = basis;
        }
        // At least two rail points are needed to draw a segment.
        if (c0 == null || left.size() < 2) {
            return null;
        }
        return new Outline(left, right, c0, b0, c1, b1);
    }

    @Nullable
    private static Vec3[] frameAt(Level level, CoasterPathTrackFrame.GraphHit hit, float pt) {
        // Edges hosted on a pod are sampled through the client render space. All other edges use
        // graph sampling.
        boolean onSub = CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge());
        CoasterPathTrackFrame.TrackBasis basis = onSub
            ? CoasterPathClientRenderSpace.trackBasisAtHit(level, hit, pt)
            : CoasterPathTrackFrame.trackBasisAtHit(level, hit, pt);
        Vec3 pos = onSub
            ? CoasterPathClientRenderSpace.sampleEdgePosition(level, hit.edge(), hit.t(), pt)
            : CoasterPathGraphManager.sampleEdgePosition(level, hit.edge(), hit.t(), Double.valueOf(pt));
        if (basis == null || pos == null) {
            return null;
        }
        // Missing or near-zero axes fall back to +X for forward and +Y for up, and right falls
        // back to forward × up.
        Vec3 fwd = norm(basis.forward(), new Vec3(1, 0, 0));
        Vec3 up = norm(basis.up(), new Vec3(0, 1, 0));
        Vec3 right = norm(basis.right(), fwd.cross(up));
        // Callers read this array by index: position, forward, right, up.
        return new Vec3[]{pos, fwd, right, up};
    }

    @Nullable
    private static Outline pointOutline(Level level, ChainLiftEndRef ref, float pt) {
        var graph = CoasterPathGraphManagerClient.get(level);
        CoasterPathTrackFrame.GraphHit hit = null;
        // A curve ref uses the first edge with matching endpoints at its endT. An anchor ref uses
        // the first junction hit.
        if (ref.kind() != ChainLiftEndRef.Kind.ANCHOR) {
            for (CoasterPathEdge e : graph.edges()) {
                if (e.from().equals(ref.edgeFrom()) && e.to().equals(ref.edgeTo())) {
                    hit = new CoasterPathTrackFrame.GraphHit(Vec3.ZERO, e, ref.endT());
                    break;
                }
            }
        } else {
            List<CoasterPathTrackFrame.GraphHit> hits =
                CoasterPathGraphSpans.anchorJunctionHits(level, graph, ref.endAnchor(), 0.0);
            hit = hits.isEmpty() ? null : hits.getFirst();
        }
        if (hit == null) {
            return null;
        }
        Vec3[] f = frameAt(level, hit, pt);
        if (f == null) {
            return null;
        }
        Vec3 c = f[0].add(f[3].scale(LIFT));
        CoasterPathTrackFrame.TrackBasis b = new CoasterPathTrackFrame.TrackBasis(f[1], f[2], f[3]);
        return new Outline(List.of(), List.of(), c, b, c, b);
    }

    private static void drawOutline(Outliner outliner, Set<Object> drawing, String key, Outline o,
                                    int color, float width) {
        drawRail(outliner, drawing, key + "_l", o.left(), color, width);
        drawRail(outliner, drawing, key + "_r", o.right(), color, width);
        if (!o.left().isEmpty()) {
            // End caps join the first and last rail points at 1.6 times the line width. Both rails
            // gain points together, so they always have equal sizes.
            line(outliner, drawing, Pair.of(key + "_s", 0), o.left().getFirst(), o.right().getFirst(), color, width * 1.6F);
            line(outliner, drawing, Pair.of(key + "_e", 0), o.left().getLast(), o.right().getLast(), color, width * 1.6F);
        }
        SplineOrientedBoxOutlineRenderer.show(outliner, key + "_bs", o.startCenter(), o.startBasis(), color);
        SplineOrientedBoxOutlineRenderer.show(outliner, key + "_be", o.endCenter(), o.endBasis(), color);
        markBox(drawing, key + "_bs");
        markBox(drawing, key + "_be");
    }

    private static void drawRail(Outliner outliner, Set<Object> drawing, String key,
                                 List<Vec3> pts, int color, float width) {
        for (int i = 0; i + 1 < pts.size(); i++) {
            line(outliner, drawing, Pair.of(key, i), pts.get(i), pts.get(i + 1), color, width);
        }
    }

    private static void line(Outliner outliner, Set<Object> drawing, Object key, Vec3 a, Vec3 b, int color, float width) {
        outliner.showLine(key, a, b).colored(color).lineWidth(width);
        drawing.add(key);
    }

    /**
     * Registers the twelve Pair(prefix, i) keys, for i from 0 to 11, as drawn, so the cleanup in
     * clientTick keeps the box.
     */
    private static void markBox(Set<Object> drawing, String prefix) {
        for (int i = 0; i < 12; i++) {
            drawing.add(Pair.of(prefix, i));
        }
    }

    private static Vec3 norm(Vec3 v, Vec3 fallback) {
        return v == null || v.lengthSqr() < 1.0e-12 ? fallback.normalize() : v.normalize();
    }

    /**
     * Adds 70 to each channel and caps it at 255, dropping any alpha. For example, 0xFF4747
     * becomes 0xFF8D8D.
     */
    private static int brighten(int rgb) {
        int r = Math.min(255, ((rgb >> 16) & 255) + 70);
        int g = Math.min(255, ((rgb >> 8) & 255) + 70);
        int b = Math.min(255, (rgb & 255) + 70);
        return (r << 16) | (g << 8) | b;
    }

    private static MutableComponent modeName(AnchorMode mode) {
        // Copied so that styling the result leaves the item's name untouched.
        return PoweredTrackItem.stackFor(mode).getHoverName().copy();
    }

    private static void clearSelection() {
        selected = null;
    }
}
