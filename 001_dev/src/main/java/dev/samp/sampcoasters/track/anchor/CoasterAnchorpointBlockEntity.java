/*
 * Block entity for a coaster anchorpoint. It holds at most two Bezier curves to peer anchors,
 * keyed by peer position, and writes the reciprocal copy into each peer so both ends agree.
 * Alongside the curves it keeps per-peer tint and variant words, a palette of custom track
 * materials, an optional chain-lift shaft with its committed span, powered sections, a station
 * board and a short redstone sensor pulse. The server ticker flushes board changes, refreshes fake
 * tracks, re-syncs section links and ends sensor pulses. State mutations mark the entity changed
 * and push a client sync. Everything is stored in one root compound, and load or transform remaps
 * every stored position when the block has moved.
 */
package dev.samp.sampcoasters.track.anchor;

import dev.samp.sampcoasters.track.CoasterTrackGauge;
import com.zurrtum.create.api.behaviour.BlockEntityBehaviour;
import com.zurrtum.create.api.contraption.transformable.TransformableBlockEntity;
import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.client.flywheel.lib.visualization.VisualizationHelper;
import com.zurrtum.create.content.contraptions.StructureTransform;
import com.zurrtum.create.content.kinetics.base.KineticBlockEntity;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.ServerDeferred;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.track.CoasterBezierHandleEdit;
import dev.samp.sampcoasters.track.CoasterOpenEndExtension;
import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.TrackVariants;
import dev.samp.sampcoasters.track.assembly.CoasterBezierAssemblyRotationFix;
import dev.samp.sampcoasters.track.chainlift.ChainLiftCommittedSegment;
import dev.samp.sampcoasters.track.chainlift.ChainLiftDriveDirection;
import dev.samp.sampcoasters.track.chainlift.ChainLiftEndRef;
import dev.samp.sampcoasters.track.chainlift.ChainLiftShaftAxis;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpan;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.effector.StationBoard;
import dev.samp.sampcoasters.track.effector.section.PoweredSection;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionIndex;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionLinks;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterTrackPropagator;
import dev.samp.sampphysics.api.BlockMove;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Extends the kinetic block entity so that an anchor with a chain-lift shaft can join a rotation
 * network. Implements the transformable contract so that moving or rotating a structure carries
 * its curves, tints and spans along.
 */
public class CoasterAnchorpointBlockEntity extends KineticBlockEntity implements TransformableBlockEntity {

    /** Per-thread flag: an assembly move is in flight. */
    public static final ThreadLocal<Boolean> ASSEMBLING = ThreadLocal.withInitial(() -> false);

    /** Set when this block was moved or loaded on the server; the follow-up rewire runs from {@link #afterServerLoad} or a {@link ServerDeferred} task. */
    private boolean movedSinceSave;

    /** Server ticks between fake-track keepalive refreshes. */
    private static final int FAKE_TRACK_KEEPALIVE_INTERVAL_TICKS = 20;

    /** Coaster peer curves of this anchorpoint, keyed by peer anchor position. */
    private final Map<BlockPos, BezierConnection> anchorPeerCurves = new HashMap<>();
    /**
     * Cached immutable copy of anchorPeerCurves, and null when stale. It is rebuilt lazily by
     * getAnchorPeerCurvesView. It is volatile so that a reset made on one thread is seen by
     * readers on another.
     */
    private transient volatile Map<BlockPos, BezierConnection> curvesView;

    /** Count of anchor-curve set changes. */
    private int anchorCurveRevision;

    /** Per-peer rail tint (low 24 bits) and rail model variant (top byte). */
    private final Map<BlockPos, Integer> anchorPeerCurveRailDiffuseRgb = new HashMap<>();
    /** Per-peer beam tint (low 24 bits) and beam model variant (top byte). */
    private final Map<BlockPos, Integer> anchorPeerCurveBeamDiffuseRgb = new HashMap<>();
    /** Palette of custom material block ids; a variant byte of 128 and up indexes here. */
    private final List<String> trackMaterialPalette = new ArrayList<>();

    /**
     * Zero bank, used both by resetJointBank and by read() when the JointBank key is absent.
     */
    public static final float DEFAULT_JOINT_BANK_RADIANS = 0f;

    /**
     * Roll at this joint in radians. transform() negates it under a mirror.
     */
    private float jointBankRadians = DEFAULT_JOINT_BANK_RADIANS;

    /** Vertical lift in blocks: <strong>NaN while no lift is configured</strong>. See {@link #getStoredLiftBlocks()} vs {@link #getLiftBlocks()} (visual default). */
    private float liftBlocks = Float.NaN;

    /** Open-end extension length in blocks, used by 1-leg anchors. NaN until set. */
    private float openEndExtensionBlocks = Float.NaN;

    /**
     * Counts server ticks toward the next fake-track refresh. It only advances while at least one
     * peer curve exists.
     */
    private int fakeTrackKeepAliveTicks;

    /**
     * Null means no shaft. A non-null axis is what makes this anchor attach to kinetics and show
     * the shaft block-state property.
     */
    @Nullable
    private Direction.Axis chainLiftShaftAxis;
    /**
     * Far end of the committed chain-lift span. Together with a positive committed length it means
     * a span exists (see hasChainLiftSpan).
     */
    @Nullable
    private ChainLiftEndRef chainLiftEndRef;
    /**
     * Total length of the committed path. A value of zero or less means no span, whatever the end
     * ref holds.
     */
    private double chainLiftCommittedLength;
    /**
     * BlockPos.ZERO serves as the unset marker. transforms and loads leave a ZERO first hop
     * untouched instead of remapping it.
     */
    private BlockPos chainLiftFirstHop = BlockPos.ZERO;
    /**
     * Graph edges and parameter ranges of the committed path. When this list is empty, the server
     * fills it lazily from the first path it resolves.
     */
    private List<ChainLiftCommittedSegment> chainLiftCommittedSegments = List.of();
    /**
     * Drive direction of the lift along its span. Zero means not computed yet, and
     * migrateChainLiftTravelSignIfNeeded fills it in after load.
     */
    private int chainLiftTravelSign;
    /**
     * Persisted only when not NONE. A missing key reads back as NONE.
     */
    private AnchorMode effectorMode = AnchorMode.NONE;
    /**
     * Always kept within 0..100 by setEffector. When the key is absent, read() falls back to 100.
     */
    private int effectorPercent = 100;
    /** Powered sections owned by this anchor. */
    private final List<PoweredSection> poweredSections = new ArrayList<>();
    /** Game time at which the current sensor pulse ends. */
    private transient long sensorActiveUntil;
    /**
     * True from the rising edge of a pulse until game time reaches sensorActiveUntil.
     * isSensorEmitting exposes it so the block can report power.
     */
    private transient boolean sensorEmitting;
    /** Set when a new sensor pulse starts; neighbors are updated on the next server tick. */
    private transient boolean sensorNeedsNeighborUpdate;
    /** Set when {@link #poweredSections} changed; the server tick re-syncs the section links. */
    private transient boolean sectionLinksDirty = true;
    /** Game time of the last section refund; prevents refunding twice in the same tick. */
    private transient long sectionsRefundedAt = Long.MIN_VALUE;
    /** Persisted station board of this anchor. */
    private final StationBoard board = new StationBoard();
    /** Set when the board changed; the server tick marks the block entity changed. */
    private transient volatile boolean boardDirty;

    /**
     * Binds the entity to the registered anchorpoint block entity type. The bank starts at the
     * zero default.
     */
    public CoasterAnchorpointBlockEntity(BlockPos pos, BlockState blockState) {
        super(SampCoastersBlocks.COASTER_ANCHORPOINT_BE.get(), pos, blockState);
        jointBankRadians = DEFAULT_JOINT_BANK_RADIANS;
    }

    /**
     * This anchor attaches no Create behaviours. Its state lives in the fields of this class.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour<?>> behaviours) {}

    /** Powered sections of this anchor (unmodifiable). */
    public List<PoweredSection> poweredSections() {
        // Read-only wrapper over the live list, so callers see later changes but must go through
        // the add, set and remove methods to mutate it.
        return Collections.unmodifiableList(poweredSections);
    }

    /** Index of the section with {@code id} in {@link #poweredSections()}, or -1. */
    public int poweredSectionIndex(long id) {
        // Linear scan comparing ids by value. The first match wins, so a duplicated id would
        // always resolve to its earliest position.
        for (int i = 0; i < poweredSections.size(); i++) {
            if (poweredSections.get(i).id() == id) {
                return i;
            }
        }
        return -1;
    }

    /** Section with {@code id}, or null. */
    @Nullable
    public PoweredSection poweredSection(long id) {
        // Reuses the index lookup, so a missing id gives null instead of an exception.
        final int i = poweredSectionIndex(id);
        return i < 0 ? null : poweredSections.get(i);
    }

    /** Appends {@code section}. */
    public void addPoweredSection(final PoweredSection section) {
        // Every successful mutation goes through poweredSectionsChanged, so the index, link sync
        // and client view stay aligned with the list.
        poweredSections.add(section);
        poweredSectionsChanged();
    }

    /** Replaces the section at {@code index}; out-of-range indices are ignored. */
    public void setPoweredSection(final int index, final PoweredSection section) {
        // An out-of-range index leaves the list unchanged and skips the change notification
        // entirely.
        if (index >= 0 && index < poweredSections.size()) {
            poweredSections.set(index, section);
            poweredSectionsChanged();
        }
    }

    /** Removes and returns the section at {@code index}, or null when out of range. */
    @Nullable
    public PoweredSection removePoweredSection(final int index) {
        // Out-of-range indices return null before anything is touched, so no sync is sent.
        if (index < 0 || index >= poweredSections.size()) {
            return null;
        }
        final PoweredSection removed = poweredSections.remove(index);
        poweredSectionsChanged();
        return removed;
    }

    /** Refreshes the section index, flags the section links for sync, marks + syncs the BE. */
    private void poweredSectionsChanged() {
        // The shared section index is refreshed at once, while the link re-sync only sets a flag
        // that serverTick consumes on its next server tick. Several edits within one tick
        // therefore cost a single PoweredSectionLinks.sync call.
        PoweredSectionIndex.update(this);
        sectionLinksDirty = true;
        setChanged();
        notifyClientSync();
    }

    /**
     * Keeps the current mode and goes through setEffector, so the same clamping applies. For
     * example, 150 is stored as 100.
     */
    public void setEffectorPercent(final int percent) {
        setEffector(effectorMode, percent);
    }

    public AnchorMode effectorMode() {
        return effectorMode;
    }

    public int effectorPercent() {
        return effectorPercent;
    }

    /**
     * A null mode is stored as NONE. The percent is clamped, so -5 becomes 0 and 250 becomes 100.
     */
    public void setEffector(final AnchorMode mode, final int percent) {
        effectorMode = mode == null ? AnchorMode.NONE : mode;
        effectorPercent = Math.max(0, Math.min(100, percent));
        setChanged();
        notifyClientSync();
    }

    /** Server ticker: flushes board changes, keeps fake tracks alive, syncs section links and ends sensor pulses. */
    public static void serverTick(final Level level, final BlockPos pos, final BlockState state, final CoasterAnchorpointBlockEntity be) {
        // Runs the kinetic base tick first on both sides. The steps after it split into
        // server-only and common work.
        be.tick();
        // Board flush, fake-track keepalive and section-link sync only happen on a server level.
        if (level instanceof final ServerLevel sl) {
            // Board edits only raise a flag, which may come from markSensorActive or boardChanged.
            // Here the flag is consumed and turned into a single setChanged per tick.
            if (be.boardDirty) {
                be.boardDirty = false;
                be.setChanged();
            }
            be.runServerKeepAlive(sl);
            if (be.sectionLinksDirty) {
                be.sectionLinksDirty = false;
                PoweredSectionLinks.sync(sl, be);
            }
        }
        // Rising edge set by markSensorActive: neighbours are told once so redstone picks up the
        // new power.
        if (be.sensorNeedsNeighborUpdate) {
            be.sensorNeedsNeighborUpdate = false;
            level.updateNeighborsAt(pos, state.getBlock());
        }
        // Falling edge. With a pass at game time 100, sensorActiveUntil is 103, and on the first
        // tick where game time is 103 or later the pulse ends and neighbours are updated again.
        if (be.sensorEmitting && level.getGameTime() >= be.sensorActiveUntil) {
            be.sensorEmitting = false;
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }

    /** A train passed this anchor: start or extend the sensor pulse and record the pass on the board. */
    public void markSensorActive(final long gameTime, final double speed) {
        // 3-tick pulse, extended while passes keep coming
        sensorActiveUntil = gameTime + 3L;
        // Only the first pass of a pulse counts. Passes at times 100 and 102 extend the end to 105
        // but record just one board pass, with the speed of the first.
        if (!sensorEmitting) {
            sensorEmitting = true;
            sensorNeedsNeighborUpdate = true;
            // rising edge: record one pass on the board
            board.sensorPass((float) speed);
            boardDirty = true;
        }
    }

    /** Station board of this anchor. */
    public StationBoard stationBoard() {
        // Returns the live board. Callers that change it should call boardChanged so that the next
        // server tick persists it.
        return board;
    }

    /** Flag the board dirty; {@link #serverTick} marks the block entity changed. */
    public void boardChanged() {
        // Sets the flag only. The actual setChanged happens in serverTick, so it takes effect on
        // the server.
        boardDirty = true;
    }

    /** True while {@link #serverTick} is holding the block powered. */
    public boolean isSensorEmitting() {
        // Stays true until serverTick sees that the pulse end time has passed.
        return sensorEmitting;
    }

    /**
     * Only the axis is checked. A span may exist without a shaft and is not considered here.
     */
    public boolean hasChainLiftShaft() {
        return chainLiftShaftAxis != null;
    }

    public Direction.Axis getChainLiftShaftAxis() {
        return chainLiftShaftAxis;
    }

    /**
     * Changes the shaft axis in a fixed order: kinetics are detached while the old axis is still
     * stored, the new axis is set and synced, the block state and visuals follow, client
     * membership is refreshed, and the server attaches kinetics last under the new axis.
     */
    public void setChainLiftShaft(final Direction.Axis axis) {
        // Setting the current axis again is a no-op, so no detach or attach cycle happens.
        if (chainLiftShaftAxis != axis) {
            if (level != null && !level.isClientSide()) {
                // Detach is only needed when a shaft was present, because a previously shaftless
                // anchor was never attached.
                if (chainLiftShaftAxis != null) {
                    detachKinetics();
                    clearKineticInformation();
                }
            }
            chainLiftShaftAxis = axis;
            setChanged();
            notifyClientSync();
            syncAnchorVisualBlockState();
            if (level != null && level.isClientSide()) {
                VisualizationHelper.queueUpdate(this);
            }
            if (level != null) {
                ChainLiftClientIndex.refreshMembership(this);
            }
            if (level != null && !level.isClientSide()) {
                attachKinetics();
            }
        }
    }

    /** Switches the shaft to its alternate axis. No-op when no shaft or client-side. */
    public boolean cycleChainLiftShaftAxis() {
        // Refuses when no shaft exists or when running on the client. The false result lets
        // callers tell a refusal apart from a real switch.
        if (!hasChainLiftShaft() || chainLiftShaftAxis == null || level == null || level.isClientSide()) {
            return false;
        }
        final Direction facing = getBlockState().getValue(CoasterAnchorpointBlock.FACING);
        // Picks the other allowed axis for this facing. The choice is delegated to
        // ChainLiftShaftAxis.
        final Direction.Axis next = ChainLiftShaftAxis.alternateAxis(chainLiftShaftAxis, facing);
        setChainLiftShaft(next);
        // The travel sign is recomputed after the new axis is in place, because computeTravelSign
        // reads this block entity. It is left unchanged when the span path cannot be resolved.
        final CoasterPathGraphSpans.SpanPath path = resolveChainLiftSpanPath(0);
        if (path != null) {
            chainLiftTravelSign = ChainLiftDriveDirection.computeTravelSign(this, path, 0);
            setChanged();
            notifyClientSync();
        }
        return true;
    }

    /**
     * Acts when either a shaft or a span exists, and clears both. Unlike setChainLiftShaft it
     * never re-attaches kinetics afterwards.
     */
    public void clearChainLiftShaft() {
        if (chainLiftShaftAxis != null || chainLiftEndRef != null) {
            if (level != null && !level.isClientSide()) {
                detachKinetics();
                clearKineticInformation();
            }
            chainLiftShaftAxis = null;
            clearChainLiftSpanData();
            setChanged();
            notifyClientSync();
            syncAnchorVisualBlockState();
            if (level != null && level.isClientSide()) {
                VisualizationHelper.queueUpdate(this);
            }
            if (level != null) {
                ChainLiftClientIndex.refreshMembership(this);
            }
        }
    }

    /**
     * Both parts are needed: an end ref with zero length, for example one read without a
     * ChainLiftCommittedLength key, does not count as a span.
     */
    public boolean hasChainLiftSpan() {
        return chainLiftEndRef != null && chainLiftCommittedLength > 0.0D;
    }

    @Nullable
    public ChainLiftEndRef getChainLiftEndRef() {
        return chainLiftEndRef;
    }

    public double getChainLiftCommittedLength() {
        return chainLiftCommittedLength;
    }

    public int getChainLiftTravelSign() {
        return chainLiftTravelSign;
    }

    /**
     * Returns null without a level or a span. Otherwise it first tries to rebind the stored
     * segments and falls back to resolving from the end ref, the committed length and the first
     * hop.
     */
    @Nullable
    public CoasterPathGraphSpans.SpanPath resolveChainLiftSpanPath(final double partialTickForRender) {
        if (level == null || chainLiftEndRef == null || chainLiftCommittedLength <= 0.0D) {
            return null;
        }
        final CoasterPathGraphSpans.SpanPath rebound = ChainLiftSpan.rebindCommittedSpan(
            level,
            chainLiftCommittedSegments,
            chainLiftCommittedLength,
            partialTickForRender
        );
        if (rebound != null) {
            return rebound;
        }
        final CoasterPathGraphSpans.SpanPath effective = ChainLiftSpan.resolveEffective(
            level,
            getBlockPos(),
            chainLiftEndRef,
            chainLiftCommittedLength,
            chainLiftFirstHop,
            partialTickForRender
        );
        // On the server, when no segments were stored, the resolved path is turned into segments
        // and saved. Later calls then take the rebind route first.
        if (effective != null && chainLiftCommittedSegments.isEmpty() && level instanceof ServerLevel) {
            chainLiftCommittedSegments = ChainLiftSpan.segmentsFromPath(effective);
            setChanged();
        }
        return effective;
    }

    /**
     * Returns the stored list itself. An empty list means the segments have not been captured yet.
     */
    public List<ChainLiftCommittedSegment> getChainLiftCommittedSegments() {
        return chainLiftCommittedSegments;
    }

    /**
     * Stores the span before setChainLiftShaft so that its block-state sync and membership refresh
     * see the new span. The travel sign is computed afterwards because it depends on the shaft
     * axis now stored.
     */
    public void commitChainLift(final Direction.Axis shaftAxis, final ChainLiftEndRef endRef, final CoasterPathGraphSpans.SpanPath committedPath) {
        chainLiftEndRef = endRef;
        chainLiftCommittedLength = committedPath.totalLength();
        chainLiftCommittedSegments = ChainLiftSpan.segmentsFromPath(committedPath);
        // The first node after this anchor on the committed path, stored immutable so that later
        // mutation of the returned position cannot alter it.
        chainLiftFirstHop = ChainLiftSpan.firstHopNode(committedPath, getBlockPos()).immutable();
        setChainLiftShaft(shaftAxis);
        chainLiftTravelSign = ChainLiftDriveDirection.computeTravelSign(this, committedPath, 0);
        setChanged();
        notifyClientSync();
        ChainLiftClientIndex.refreshMembership(this);
        // Seeds the path cache with the path just committed, so that it need not be resolved again
        // right away.
        ChainLiftSpanPathCache.registerResolved(this, committedPath);
    }

    /**
     * Resets every span field to its no-span value, the ZERO first hop and sign 0 included.
     * Callers clear the shaft separately.
     */
    private void clearChainLiftSpanData() {
        chainLiftEndRef = null;
        chainLiftCommittedLength = 0;
        chainLiftCommittedSegments = List.of();
        chainLiftFirstHop = BlockPos.ZERO;
        chainLiftTravelSign = 0;
        if (level != null) {
            ChainLiftClientIndex.refreshMembership(this);
        }
    }

    /**
     * Only fills a missing sign, that is sign 0 with a span present. Spans saved without
     * ChainLiftTravelSign get one computed after the server load.
     */
    private void migrateChainLiftTravelSignIfNeeded() {
        if (chainLiftTravelSign != 0 || !hasChainLiftSpan()) {
            return;
        }
        final CoasterPathGraphSpans.SpanPath path = resolveChainLiftSpanPath(0);
        if (path != null) {
            chainLiftTravelSign = ChainLiftDriveDirection.computeTravelSign(this, path, 0);
            setChanged();
        }
    }

    /**
     * Mirrors shaft presence and whether any leg exists into the block state. It does this only on
     * the server and only when a value differs, using UPDATE_CLIENTS alone so that no neighbour
     * updates fire.
     */
    private void syncAnchorVisualBlockState() {
        if (level == null || level.isClientSide()) {
            return;
        }
        final BlockPos pos = getBlockPos();
        final BlockState current = level.getBlockState(pos);
        // Skips positions whose current state lacks either property, for example when another
        // block now occupies the position.
        if (!current.hasProperty(CoasterAnchorpointBlock.CHAIN_LIFT_SHAFT)
            || !current.hasProperty(CoasterAnchorpointBlock.TRACK_CONNECTED)) {
            return;
        }
        final boolean wantsShaft = hasChainLiftShaft();
        // One leg is enough to count as connected. For example, one peer curve gives
        // TRACK_CONNECTED true, while zero gives false.
        final boolean wantsConnected = legCount() >= 1;
        if (current.getValue(CoasterAnchorpointBlock.CHAIN_LIFT_SHAFT) != wantsShaft
            || current.getValue(CoasterAnchorpointBlock.TRACK_CONNECTED) != wantsConnected) {
            level.setBlock(
                pos,
                current
                    .setValue(CoasterAnchorpointBlock.CHAIN_LIFT_SHAFT, wantsShaft)
                    .setValue(CoasterAnchorpointBlock.TRACK_CONNECTED, wantsConnected),
                Block.UPDATE_CLIENTS
            );
        }
    }

    /**
     * Deferred from clearRemoved. The guard aborts when this entity has since been removed or
     * replaced at its position, so stale instances do nothing.
     */
    private void afterServerLoad() {
        if (isRemoved() || !(level instanceof final ServerLevel sl) || sl.getBlockEntity(getBlockPos()) != this) {
            return;
        }
        // Iterates a snapshot of the curves so the loop is unaffected if the map changes during
        // the call. False asks for fake tracks to be placed or kept, not removed.
        for (final BezierConnection bc : List.copyOf(anchorPeerCurves.values())) {
            AnchorPeerFakeTracks.manageFakeTracksAlong(sl, bc, false);
        }
        if (hasChainLiftShaft()) {
            // Kinetic attachment waits until this deferred server pass.
            attachKinetics();
        }
        // Runs after kinetics are attached. It then handles spans loaded without a travel sign,
        // syncs the block state, and performs any pending rewire.
        migrateChainLiftTravelSignIfNeeded();
        syncAnchorVisualBlockState();
        rewireIfMoved();
    }

    /**
     * Consumes movedSinceSave once: the flag is cleared before rewiring, so a second deferred call
     * finds it false and returns.
     */
    private void rewireIfMoved() {
        if (!movedSinceSave || isRemoved() || !(level instanceof final ServerLevel sl) || sl.getBlockEntity(getBlockPos()) != this) {
            return;
        }
        movedSinceSave = false;
        for (final BezierConnection bc : List.copyOf(anchorPeerCurves.values())) {
            AnchorPeerFakeTracks.manageFakeTracksAlong(sl, bc, false);
        }
        // Only this anchor's own position is handed to the propagator here. Peers are reached
        // through the fake tracks placed along each curve.
        CoasterTrackPropagator.touch(sl, List.of(getBlockPos()));
        setChanged();
        notifyClientSync();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        PoweredSectionIndex.update(this);
        AnchorPeerCurveClientIndex.refreshMembership(this);
        if (level instanceof ServerLevel) {
            ServerDeferred.run(this::afterServerLoad);
        }
        if (level != null && level.isClientSide()) {
            // On the client, junction visuals around this anchor are scheduled for a cluster
            // refresh.
            AnchorJunctionVisualRefresh.scheduleClusterRefresh(level, getBlockPos());
        }
        if (level != null) {
            ChainLiftClientIndex.refreshMembership(this);
        }
    }

    private void runServerKeepAlive(final ServerLevel level) {
        // Anchors without curves have no fake tracks, so the counter does not advance.
        if (anchorPeerCurves.isEmpty()) {
            return;
        }
        // The pre-increment makes every 20th tick a refresh tick. Ticks 1 to 19 return early, and
        // tick 20 resets the counter and refreshes.
        if (++fakeTrackKeepAliveTicks < FAKE_TRACK_KEEPALIVE_INTERVAL_TICKS) {
            return;
        }
        fakeTrackKeepAliveTicks = 0;
        for (final BezierConnection bc : anchorPeerCurves.values()) {
            AnchorPeerFakeTracks.keepAliveAlong(level, bc);
        }
    }

    /**
     * Unregisters from section links, the client curve index, the section index and the chain-lift
     * index before the base removal.
     */
    @Override
    public void remove() {
        PoweredSectionLinks.removeAll(this);
        AnchorPeerCurveClientIndex.remove(this);
        PoweredSectionIndex.remove(this);
        ChainLiftClientIndex.remove(this);
        super.remove();
    }

    /** Drop every owned section's paid items and, unless {@code creative}, the section items themselves. */
    public void refundSections(final boolean creative) {
        // Stamps the game time first, so that destroy() in the same tick sees the stamp and does
        // not refund again.
        if (level == null) {
            return;
        }
        // remembered so destroy() does not refund a second time in the same tick
        sectionsRefundedAt = level.getGameTime();
        // Paid items are dropped for every section whether or not the player is in creative.
        for (final PoweredSection section : poweredSections) {
            for (final ItemStack refund : section.settings().paidItems()) {
                Block.popResource(level, getBlockPos(), refund);
            }
        }
        if (creative) {
            return;
        }
        // One section item per section, matched to its mode. Creative returns before this loop.
        for (final PoweredSection section : List.copyOf(poweredSections)) {
            Block.popResource(level, getBlockPos(), PoweredTrackItem.stackFor(section.mode()));
        }
    }

    /** Server-side destruction outside assembly: refund sections, drop curves and detach all connections. */
    @Override
    public void destroy() {
        // Assembly moves are excluded, since the block is being relocated and not broken.
        super.destroy();
        if (level instanceof ServerLevel sl && !ASSEMBLING.get()) {
            // Skips the refund when refundSections already ran in this game tick.
            if (sectionsRefundedAt != sl.getGameTime()) {
                refundSections(false);
            }
            // Curves are dropped and connections detached only when something is connected: a
            // curve, a shaft or a span.
            if (!anchorPeerCurves.isEmpty() || chainLiftShaftAxis != null || chainLiftEndRef != null) {
                CoasterAnchorpointBreakHandler.dropCurves(sl, this);
                detachAllConnections(sl);
            }
        }
    }

    /**
     * Leaves the chain-lift index on both sides. The curve index is only cleared on the client.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        ChainLiftClientIndex.remove(this);
        if (level != null && level.isClientSide()) {
            AnchorPeerCurveClientIndex.remove(this);
        }
    }

    /**
     * Counts peer curves. canAcceptAnchorPeer keeps this at two or fewer.
     */
    public int legCount() {
        return anchorPeerCurves.size();
    }

    /** A peer may be attached only if it is a new peer and there is capacity for one more leg. */
    public boolean canAcceptAnchorPeer(final BlockPos peerAnchor) {
        // Rejects this anchor's own position, a peer already linked, and a third leg. With two
        // legs, any new peer returns false.
        if (peerAnchor.equals(getBlockPos())) {
            return false;
        }
        return !anchorPeerCurves.containsKey(peerAnchor) && legCount() < 2;
    }

    /** Immutable view of the peer curves. Lazily cached, dropped by {@link #curvesChanged()}. */
    public Map<BlockPos, BezierConnection> getAnchorPeerCurvesView() {
        // Reads the volatile field once into a local, so the returned map cannot become null
        // between the check and the return. A stale view is rebuilt with Map.copyOf.
        Map<BlockPos, BezierConnection> view = curvesView;
        if (view == null) {
            view = Map.copyOf(anchorPeerCurves);
            curvesView = view;
        }
        return view;
    }

    /** The peer-curve set changed: drop the cached read view. Call after every anchorPeerCurves mutation. */
    private void curvesChanged() {
        // Each mutation site calls this. Otherwise readers keep seeing the old immutable copy.
        curvesView = null;
    }

    /** Count of peer-curve set changes from transforms and loads. */
    public int getAnchorCurveRevision() {
        // Bumped by transform() and by every read(), so readers can detect a changed curve set by
        // comparing values.
        return anchorCurveRevision;
    }

    /**
     * Same immutable cached view as getAnchorPeerCurvesView.
     */
    public Map<BlockPos, BezierConnection> viewAnchorPeerCurvesSnapshot() {
        return getAnchorPeerCurvesView();
    }

    /** Remap {@link #anchorPeerCurves} keys when this anchor was moved by an assembly transform. No-op on client. */
    public void rewriteNeighborPositionsAfterAssemblyTransform(final BlockMove asm) {
        // Chain-lift data is remapped even when there are no curves or tints. The early return
        // below only skips the curve and tint maps.
        if (!(level instanceof ServerLevel)) {
            return;
        }
        rewriteChainLiftAfterAssemblyTransform(asm);
        if (anchorPeerCurves.isEmpty() && anchorPeerCurveRailDiffuseRgb.isEmpty() && anchorPeerCurveBeamDiffuseRgb.isEmpty()) {
            return;
        }
        // Keys are moved through the BlockMove. The curve values themselves are reinserted
        // unchanged.
        final Map<BlockPos, BezierConnection> snap = new HashMap<>(anchorPeerCurves);
        anchorPeerCurves.clear();
        curvesChanged();
        for (final Map.Entry<BlockPos, BezierConnection> e : snap.entrySet()) {
            anchorPeerCurves.put(asm.apply(e.getKey()).immutable(), e.getValue());
            curvesChanged();
        }
        // Both tint maps are remapped through the same BlockMove, so their keys keep matching the
        // curve keys.
        final Map<BlockPos, Integer> tintSnapRail = new HashMap<>(anchorPeerCurveRailDiffuseRgb);
        final Map<BlockPos, Integer> tintSnapBeam = new HashMap<>(anchorPeerCurveBeamDiffuseRgb);
        anchorPeerCurveRailDiffuseRgb.clear();
        anchorPeerCurveBeamDiffuseRgb.clear();
        for (final Map.Entry<BlockPos, Integer> e : tintSnapRail.entrySet()) {
            anchorPeerCurveRailDiffuseRgb.put(asm.apply(e.getKey()).immutable(), e.getValue());
        }
        for (final Map.Entry<BlockPos, Integer> e : tintSnapBeam.entrySet()) {
            anchorPeerCurveBeamDiffuseRgb.put(asm.apply(e.getKey()).immutable(), e.getValue());
        }
        setChanged();
        notifyClientSync();
    }

    /**
     * The end ref and a set first hop are moved by the BlockMove. The shaft axis turns only when
     * the move contains a Y-axis rotation.
     */
    private void rewriteChainLiftAfterAssemblyTransform(final BlockMove asm) {
        if (chainLiftShaftAxis == null && chainLiftEndRef == null) {
            return;
        }
        boolean changed = false;
        if (chainLiftEndRef != null) {
            chainLiftEndRef = chainLiftEndRef.applyAssemblyTransform(asm);
            // A ZERO first hop is the unset marker and is kept as is.
            if (!chainLiftFirstHop.equals(BlockPos.ZERO)) {
                chainLiftFirstHop = asm.apply(chainLiftFirstHop).immutable();
            }
            changed = true;
        }
        if (chainLiftShaftAxis != null) {
            final StructureTransform structure = CoasterBezierAssemblyRotationFix.yAxisStructureRotation(asm);
            if (structure != null) {
                final Direction.Axis rotated = ChainLiftShaftAxis.rotateStoredAxis(structure, chainLiftShaftAxis);
                if (rotated != chainLiftShaftAxis) {
                    chainLiftShaftAxis = rotated;
                    changed = true;
                }
            }
        }
        if (changed) {
            setChanged();
            notifyClientSync();
        }
        // Re-attaches whenever a shaft exists, even if nothing changed, so kinetics pick up the
        // anchor at its new place.
        if (hasChainLiftShaft()) {
            reattachKineticAfterAssemblyMove();
        }
    }

    /** Rotates (about Y only) or mirrors curves, tints, chain-lift data and powered sections around this anchor's center. */
    @Override
    public void transform(final BlockEntity be, final StructureTransform transform) {
        // Rotations about X or Z are ignored, leaving all data unchanged.
        if (transform.rotationAxis != null && transform.rotationAxis != Direction.Axis.Y) {
            return;
        }
        final boolean mirrored = transform.mirror != null && transform.mirror != Mirror.NONE;
        // Returns early with no mirror and no effective rotation. For example, an angle of 360
        // gives 0 modulo 360 and changes nothing.
        if (!mirrored && (transform.rotationAxis == null || transform.angle % 360 == 0)) {
            return;
        }
        // Everything turns about this anchor's block center c. dir transforms directions without
        // translation, point maps positions relative to c, and cell maps a block through its
        // center. For example, a peer two blocks from the anchor ends up two blocks away in the
        // transformed direction, at the same height.
        final Vec3 c = Vec3.atCenterOf(getBlockPos());
        final UnaryOperator<Vec3> dir = v -> transform.applyWithoutOffsetUncentered(v);
        final UnaryOperator<Vec3> point = v -> transform.applyWithoutOffsetUncentered(v.subtract(c)).add(c);
        final UnaryOperator<BlockPos> cell = p -> BlockPos.containing(point.apply(Vec3.atCenterOf(p)));
        final Map<BlockPos, BezierConnection> curves = new HashMap<>(anchorPeerCurves);
        anchorPeerCurves.clear();
        curvesChanged();
        for (final Map.Entry<BlockPos, BezierConnection> e : curves.entrySet()) {
            // The handle lengths are read from the untransformed primary, because the lookup needs
            // the curve as it was before its endpoints move.
            final BezierConnection old = e.getValue(), oldPri = old.isPrimary() ? old : old.secondary();
            final Couple<Double> lengths = CoasterPeerCurveHandleLengths.getCanonicalLengths(oldPri);
            final double h0 = lengths == null ? 0 : CoasterPeerCurveHandleLengths.getLengthAtEndpoint(oldPri, 0),
                h1 = lengths == null ? 0 : CoasterPeerCurveHandleLengths.getLengthAtEndpoint(oldPri, 1);
            final BezierConnection bc = old.secondary().secondary();
            // Directions (normals, axes) get only the rotation or mirror, block positions go
            // through cell, and start points through point.
            bc.normals.replace(dir);
            bc.axes.replace(dir);
            bc.bePositions.replace(cell);
            bc.starts.replace(point);
            anchorPeerCurves.put(cell.apply(e.getKey()), bc);
            curvesChanged();
            // The lengths h0 and h1 belong to endpoints 0 and 1, and canonical storage holds the
            // lo endpoint first. If the transform leaves the first endpoint as the larger one, h1
            // goes in the lo slot and h0 in the hi slot.
            if (lengths != null) {
                // re-store the handle lengths under the transformed curve; the canonical "lo" side is
                // the lexicographically smaller endpoint
                final BezierConnection pri = bc.isPrimary() ? bc : bc.secondary();
                final BlockPos p0 = pri.bePositions.getFirst();
                final boolean firstIsLo = p0.equals(CoasterPeerCurveHandleLengths.lexMin(p0, pri.bePositions.getSecond()));
                CoasterPeerCurveHandleLengths.putCanonical(pri, firstIsLo ? h0 : h1, firstIsLo ? h1 : h0);
            }
        }
        final Map<BlockPos, Integer> rail = new HashMap<>(anchorPeerCurveRailDiffuseRgb),
            beam = new HashMap<>(anchorPeerCurveBeamDiffuseRgb);
        anchorPeerCurveRailDiffuseRgb.clear();
        anchorPeerCurveBeamDiffuseRgb.clear();
        // Tint keys follow the same cell mapping as the curve keys.
        rail.forEach((k, v) -> anchorPeerCurveRailDiffuseRgb.put(cell.apply(k), v));
        beam.forEach((k, v) -> anchorPeerCurveBeamDiffuseRgb.put(cell.apply(k), v));
        if (mirrored) { // mirroring flips the bank direction
            jointBankRadians = -jointBankRadians;
        }
        // The end ref and a set first hop move with the same mapping. ZERO stays the unset marker.
        if (chainLiftEndRef != null) {
            chainLiftEndRef = chainLiftEndRef.mapPositions(cell);
        }
        if (!chainLiftFirstHop.equals(BlockPos.ZERO)) {
            chainLiftFirstHop = cell.apply(chainLiftFirstHop).immutable();
        }
        // Segment endpoints are remapped. Their parameters tStart and tEnd are kept, since they
        // measure along the same edges.
        if (chainLiftCommittedSegments != null && !chainLiftCommittedSegments.isEmpty()) {
            chainLiftCommittedSegments = chainLiftCommittedSegments.stream()
                .map(g -> new ChainLiftCommittedSegment(cell.apply(g.edgeFrom()), cell.apply(g.edgeTo()), g.tStart(), g.tEnd()))
                .toList();
        }
        if (chainLiftShaftAxis != null) {
            // The shaft axis is rotated by the full transform, not only by its Y part.
            chainLiftShaftAxis = ChainLiftShaftAxis.rotateStoredAxis(transform, chainLiftShaftAxis);
        }
        // section positions are remapped with the curves
        if (!poweredSections.isEmpty()) {
            // Sections are rebuilt as new records with start and end refs and segment endpoints
            // remapped. The id, mode, percent, length and settings are carried over unchanged.
            final List<PoweredSection> turned = new ArrayList<>();
            for (final PoweredSection s : poweredSections) {
                turned.add(new PoweredSection(
                    s.id(), s.mode(), s.percent(),
                    s.startRef() == null ? null : s.startRef().mapPositions(cell),
                    s.endRef() == null ? null : s.endRef().mapPositions(cell),
                    s.segments().stream()
                        .map(g -> new ChainLiftCommittedSegment(
                            cell.apply(g.edgeFrom()), cell.apply(g.edgeTo()), g.tStart(), g.tEnd()))
                        .toList(),
                    s.length(), s.settings()));
            }
            poweredSections.clear();
            poweredSections.addAll(turned);
            sectionLinksDirty = true;
        }
        // The index and the revision are updated whether or not sections exist.
        PoweredSectionIndex.update(this);
        anchorCurveRevision++;
        // rewire fake tracks and neighbors once the move has landed
        movedSinceSave = true;
        if (level instanceof ServerLevel) {
            ServerDeferred.run(this::rewireIfMoved);
            setChanged();
        }
    }

    /** Detaches this BE from kinetic tracking before an assembly move. */
    public void prepareKineticForAssemblyMove() {
        // Only on the server and only with a shaft. warnOfMovement follows the detach.
        if (level != null && !level.isClientSide() && hasChainLiftShaft()) {
            detachKinetics();
            clearKineticInformation();
            warnOfMovement();
        }
    }

    /** Re-joins kinetic tracking after the block has moved into its assembled contraption position. */
    public void reattachKineticAfterAssemblyMove() {
        // A full detach, clear and attach cycle, so the kinetic network re-reads the anchor at its
        // current position. It also syncs to clients.
        if (level != null && !level.isClientSide() && hasChainLiftShaft()) {
            detachKinetics();
            clearKineticInformation();
            attachKinetics();
            setChanged();
            notifyClientSync();
        }
    }

    /**
     * Returns the low 24 bits of the packed word. A stored 0x80FF0000 gives 0xFF0000, and a
     * missing peer gives 0.
     */
    public int getPeerCurveRailDiffuseRgb(final BlockPos peerEndpoint) {
        return anchorPeerCurveRailDiffuseRgb.getOrDefault(peerEndpoint, 0) & 0xFFFFFF;
    }

    /** Per-curve rail model variant (top byte of the rail rgb entry): 0 = default, 128..255 = {@link #trackMaterialPalette}[v-128] custom block id. */
    public int getPeerCurveRailVariant(final BlockPos peerEndpoint) {
        // The unsigned shift yields 0..255 even when the top bit is set. For example, 0x80FF0000
        // gives 128, a palette variant.
        return anchorPeerCurveRailDiffuseRgb.getOrDefault(peerEndpoint, 0) >>> 24;
    }

    /**
     * Replaces only the top byte and keeps the tint. The variant is masked to 8 bits, so 300 is
     * stored as 44. It returns false and skips the sync when nothing changed.
     */
    public boolean setPeerCurveRailVariant(final BlockPos peerEndpoint, final int variant) {
        final BlockPos key = peerEndpoint.immutable();
        final int prev = anchorPeerCurveRailDiffuseRgb.getOrDefault(key, 0);
        final int next = (prev & 0xFFFFFF) | ((variant & 0xFF) << 24);
        if (prev == next) {
            return false;
        }
        // An all-zero word is removed rather than stored, keeping the maps free of zero entries.
        if (next == 0) {
            anchorPeerCurveRailDiffuseRgb.remove(key);
        } else {
            anchorPeerCurveRailDiffuseRgb.put(key, next);
        }
        setChanged();
        notifyClientSync();
        return true;
    }

    /** Beam tint as RGB24. */
    public int getPeerCurveBeamDiffuseRgb(final BlockPos peerEndpoint) {
        // Beam counterpart of the rail tint getter, with the same packing.
        return anchorPeerCurveBeamDiffuseRgb.getOrDefault(peerEndpoint, 0) & 0xFFFFFF;
    }

    /** Beam model variant (top byte of the beam rgb entry): 0 = default,
     * 128..255 = {@link #trackMaterialPalette}[v-128] custom block id. */
    public int getPeerCurveVariant(final BlockPos peerEndpoint) {
        // Top byte of the beam word, read unsigned like the rail variant.
        return anchorPeerCurveBeamDiffuseRgb.getOrDefault(peerEndpoint, 0) >>> 24;
    }

    /** Set the beam model variant. */
    public boolean setPeerCurveVariant(final BlockPos peerEndpoint, final int variant) {
        // Same packing and zero-removal rules as setPeerCurveRailVariant, applied to the beam map.
        final BlockPos key = peerEndpoint.immutable();
        final int prev = anchorPeerCurveBeamDiffuseRgb.getOrDefault(key, 0);
        final int next = (prev & 0xFFFFFF) | ((variant & 0xFF) << 24);
        if (prev == next) {
            return false;
        }
        if (next == 0) {
            anchorPeerCurveBeamDiffuseRgb.remove(key);
        } else {
            anchorPeerCurveBeamDiffuseRgb.put(key, next);
        }
        setChanged();
        notifyClientSync();
        return true;
    }

    /** Custom variant code (128..255) for {@code blockId} in this anchor's palette; adds the id on
     * first use, or {@code 0} when the 128-slot palette is full. Legacy ids map via {@link TrackVariants#legacyIndex}. */
    public int trackMaterialVariant(final String blockId) {
        // Legacy ids return their own code at once. For a new id with three palette entries
        // present, it is appended at index 3 and the result is 131.
        final int legacy = TrackVariants.legacyIndex(blockId);
        if (legacy > 0) {
            return legacy;
        }
        int i = trackMaterialPalette.indexOf(blockId);
        if (i < 0) {
            // A full palette is compacted first. Only if it is still full does the method give up
            // with 0.
            if (trackMaterialPalette.size() >= 128) { // full: drop unreferenced entries + renumber
                compactTrackMaterials();
            }
            if (trackMaterialPalette.size() >= 128) {
                return 0; // still full
            }
            trackMaterialPalette.add(blockId);
            i = trackMaterialPalette.size() - 1;
        }
        return 128 + i;
    }

    /** Block id for a variant code: palette entry for 128..255, legacy id otherwise, or null. */
    @Nullable
    public String trackMaterial(final int variant) {
        // Variant 130 gives palette index 2, and an index past the end gives null. Codes below 128
        // go to the legacy table.
        final int i = variant - 128;
        if (i >= 0) {
            return i < trackMaterialPalette.size() ? trackMaterialPalette.get(i) : null;
        }
        return TrackVariants.legacyId(variant);
    }

    /**
     * Scans the rail entries, then the beam entries, in map iteration order. Each palette index
     * gets a new slot when it is first seen. For example, with palette [A,B,C] and only C
     * referenced, C becomes index 0, the referencing words are rewritten to variant 128, and A and
     * B are dropped.
     */
    private void compactTrackMaterials() { // drop entries no tint references, renumber the rest
        final int start = 128;
        final List<String> kept = new ArrayList<>();
        final int[] remap = new int[trackMaterialPalette.size()];
        Arrays.fill(remap, -1);
        for (final Map<BlockPos, Integer> m : List.of(anchorPeerCurveRailDiffuseRgb, anchorPeerCurveBeamDiffuseRgb)) {
            for (final Map.Entry<BlockPos, Integer> e : m.entrySet()) {
                final int i = (e.getValue() >>> 24) - start;
                // Only palette variants are remapped. Words with legacy or zero variants fall
                // outside the range and are left alone.
                if (i >= 0 && i < remap.length) {
                    if (remap[i] < 0) {
                        remap[i] = kept.size();
                        kept.add(trackMaterialPalette.get(i));
                    }
                    e.setValue((e.getValue() & 0xFFFFFF) | ((start + remap[i]) << 24));
                }
            }
        }
        trackMaterialPalette.clear();
        trackMaterialPalette.addAll(kept);
    }

    /** Set the rail and beam tints of a peer curve in one step; the variant bytes are kept. */
    public boolean setPeerCurveTieredTints(
        final BlockPos peerEndpoint, final int railRgb, final int beamRgb
    ) {
        // The new tint fills the low 24 bits and the previous top byte is kept. A prior rail word
        // 0x81000000 with railRgb 0x123456 becomes 0x81123456.
        final BlockPos key = peerEndpoint.immutable();
        // rail rgb keeps its variant byte
        final int prevRail = anchorPeerCurveRailDiffuseRgb.getOrDefault(key, 0);
        final int rail = (railRgb & 0xFFFFFF) | (prevRail & ~0xFFFFFF);
        // beam rgb keeps its variant byte
        final int prevBeam = anchorPeerCurveBeamDiffuseRgb.getOrDefault(key, 0);
        final int beam = (beamRgb & 0xFFFFFF) | (prevBeam & ~0xFFFFFF);
        // Returns false, with no sync, only when both words are unchanged.
        if (prevRail == rail && prevBeam == beam) {
            return false;
        }
        // A word that becomes zero is removed, matching the zero-free maps kept by the other
        // setters.
        if (rail == 0) {
            anchorPeerCurveRailDiffuseRgb.remove(key);
        } else {
            anchorPeerCurveRailDiffuseRgb.put(key, rail);
        }
        if (beam == 0) {
            anchorPeerCurveBeamDiffuseRgb.remove(key);
        } else {
            anchorPeerCurveBeamDiffuseRgb.put(key, beam);
        }
        setChanged();
        notifyClientSync();
        return true;
    }

    /** Order-independent FNV-1a style hash of every per-peer rail and beam entry; 0 when there are none. */
    public long anchorCurveTintSignature() {
        // Empty maps give 0 directly. Otherwise peers from both maps are merged and sorted by
        // asLong, so the result does not depend on HashMap order.
        if (anchorPeerCurveRailDiffuseRgb.isEmpty() && anchorPeerCurveBeamDiffuseRgb.isEmpty()) {
            return 0L;
        }
        long h = 0xCBF29CE484222325L;
        final HashSet<BlockPos> peerSet = new HashSet<>();
        peerSet.addAll(anchorPeerCurveRailDiffuseRgb.keySet());
        peerSet.addAll(anchorPeerCurveBeamDiffuseRgb.keySet());
        final ArrayList<BlockPos> peers = new ArrayList<>(peerSet);
        peers.sort(Comparator.comparingLong(BlockPos::asLong));
        for (final BlockPos p : peers) {
            // Each peer mixes its position, then its rail word, then its beam word. A missing side
            // contributes 0. Each mix is an XOR followed by a multiply by the 64-bit FNV prime.
            h ^= p.asLong();
            h *= 0x100000001B3L;
            h ^= anchorPeerCurveRailDiffuseRgb.getOrDefault(p, 0);
            h *= 0x100000001B3L;
            h ^= anchorPeerCurveBeamDiffuseRgb.getOrDefault(p, 0);
            h *= 0x100000001B3L;
        }
        return h;
    }

    /**
     * Checks the curve map only. A tint entry alone does not count.
     */
    public boolean hasAnchorPeer(final BlockPos peerAnchor) {
        return anchorPeerCurves.containsKey(peerAnchor);
    }

    public float getJointBankRadians() {
        return jointBankRadians;
    }

    /**
     * Stores the value as given, with no range wrapping, and syncs.
     */
    public void setJointBankRadians(final float radians) {
        jointBankRadians = radians;
        setChanged();
        notifyClientSync();
    }

    /**
     * Goes through the setter, so a reset also marks the entity changed and syncs.
     */
    public void resetJointBank() {
        setJointBankRadians(DEFAULT_JOINT_BANK_RADIANS);
    }

    /** Vertical anchor lift is configured (NBT tag present). */
    public boolean hasLift() {
        return !Float.isNaN(liftBlocks);
    }

    /** Stored lift; NaN means none. */
    public float getStoredLiftBlocks() {
        return liftBlocks;
    }

    /** Height in blocks to use when drawing / raying: default 0.5 when untuned ({@link #hasLift()} false). */
    public float getLiftBlocks() {
        return Float.isNaN(liftBlocks) ? CoasterTrackGauge.ANCHOR_DEFAULT_LIFT_BLOCKS : liftBlocks;
    }

    /** Persisted lift setter; see {@link #clearLift()} to remove it. */
    public void setLiftBlocks(final float blocks) {
        liftBlocks = blocks;
        setChanged();
        notifyClientSync();
    }

    /** Removes the lift outright ({@link #hasLift} false). */
    public void clearLift() {
        if (!Float.isNaN(liftBlocks)) {
            liftBlocks = Float.NaN;
            setChanged();
            notifyClientSync();
        }
    }

    /** Open-end length is configured (NBT tag present; only meaningful for a 1-leg anchor). */
    public boolean hasStoredOpenEndExtension() {
        return !Float.isNaN(openEndExtensionBlocks);
    }

    /** Stored open-end length ({@code NaN} = none). */
    public float getStoredOpenEndExtensionBlocks() {
        return openEndExtensionBlocks;
    }

    /** Extension length in blocks: default 0.5 when untuned. */
    public float getOpenEndExtensionBlocks() {
        return Float.isNaN(openEndExtensionBlocks) ? 0.5f : openEndExtensionBlocks;
    }

    /** Set the open-end length (clamped). */
    public void setOpenEndExtensionBlocks(final float blocks) {
        // CoasterOpenEndExtension decides the range. The stored value may differ from the
        // argument.
        openEndExtensionBlocks = CoasterOpenEndExtension.clampExtensionBlocks(blocks);
        setChanged();
        notifyClientSync();
    }

    /** Clear the stored length outright (back to the default). */
    public void clearOpenEndExtension() {
        if (!Float.isNaN(openEndExtensionBlocks)) {
            openEndExtensionBlocks = Float.NaN;
            setChanged();
            notifyClientSync();
        }
    }

    /** A bare anchor forgets chain lift / joint bank / lift / open-end length; anchors with more than one leg forget the open-end length. */
    private void reconcileLegDerivedState() {
        // With no legs left, everything tied to a connection is cleared. With two legs, only the
        // open-end length, which suits a one-leg anchor, is cleared.
        if (legCount() == 0) {
            clearChainLiftShaft();
            resetJointBank();
            clearLift();
            clearOpenEndExtension();
        } else if (legCount() != 1) {
            clearOpenEndExtension();
        }
    }

    /**
     * Drops this anchor's copy of the curve toward {@code formerPeer} after the peer removed its side.
     */
    public void dropReciprocalPeerCurve(final BlockPos formerPeer) {
        // Removes only local state and updates the block state. Fake tracks and handle lengths are
        // left to the caller.
        anchorPeerCurves.remove(formerPeer);
        curvesChanged();
        anchorPeerCurveRailDiffuseRgb.remove(formerPeer);
        anchorPeerCurveBeamDiffuseRgb.remove(formerPeer);
        reconcileLegDerivedState();
        syncAnchorVisualBlockState();
        setChanged();
        notifyClientSync();
    }

    /**
     * The shaft and span are cleared first. Peers are snapshotted before the map is emptied, so
     * their reciprocal copies can still be dropped afterwards.
     */
    public void detachAllConnections(final ServerLevel level) {
        clearChainLiftShaft();
        final Set<BlockPos> anchorPeers = new HashSet<>(anchorPeerCurves.keySet());
        for (final BezierConnection bc : anchorPeerCurves.values()) {
            // For coaster curves, the handle-length edge is removed through the primary. The true
            // argument tears down fake tracks along every curve.
            if (CoasterPeerCurveHandleLengths.isCoaster(bc)) {
                CoasterPeerCurveHandleLengths.removeEdge(bc.isPrimary() ? bc : bc.secondary());
            }
            AnchorPeerFakeTracks.manageFakeTracksAlong(level, bc, true);
        }
        anchorPeerCurves.clear();
        curvesChanged();
        anchorPeerCurveRailDiffuseRgb.clear();
        anchorPeerCurveBeamDiffuseRgb.clear();
        // Runs after the maps are emptied, so legCount is 0 and bank, lift and open-end length are
        // cleared too.
        reconcileLegDerivedState();
        // Each peer that is still an anchor removes its copy of the curve back to this anchor.
        for (final BlockPos peer : anchorPeers) {
            if (level.getBlockEntity(peer) instanceof final CoasterAnchorpointBlockEntity p) {
                p.dropReciprocalPeerCurve(getBlockPos());
            }
        }
        // This anchor and every former peer are handed to the propagator in one call.
        final List<BlockPos> touch = new ArrayList<>();
        touch.add(getBlockPos());
        touch.addAll(anchorPeers);
        CoasterTrackPropagator.touch(level, touch);
        syncAnchorVisualBlockState();
        setChanged();
        notifyClientSync();
    }

    public void overwriteReciprocalForPeerCurve(final BlockPos anchorHostingPrimaryTowardHere, final BezierConnection primaryTowardThis) {
        // Acts only when handed the primary. It stores the primary's secondary under the host's
        // position, so this side always holds the reverse orientation. A non-primary argument
        // changes nothing.
        if (primaryTowardThis.isPrimary()) {
            anchorPeerCurves.put(anchorHostingPrimaryTowardHere.immutable(), primaryTowardThis.secondary());
            curvesChanged();
            setChanged();
            notifyClientSync();
            // The host anchor is also marked and synced, so both ends resend their data.
            if (level instanceof ServerLevel sl &&
                sl.getBlockEntity(anchorHostingPrimaryTowardHere) instanceof final CoasterAnchorpointBlockEntity owner) {
                owner.setChanged();
                owner.notifyClientSync();
            }
        }
    }

    public void putAnchorPeerCurve(final ServerLevel level, final BlockPos peerAnchor, final BezierConnection curveTowardPeer) {
        // The previous curve to this peer is remembered so its fake tracks can be torn down after
        // the new one is stored.
        final BlockPos peerKey = peerAnchor.immutable();
        final BezierConnection previous = anchorPeerCurves.get(peerKey);
        anchorPeerCurves.put(peerKey, curveTowardPeer);
        curvesChanged();
        if (level.getBlockEntity(peerAnchor) instanceof final CoasterAnchorpointBlockEntity peer) {
            // When given the primary, the peer receives its secondary. Otherwise it receives the
            // argument itself.
            final BezierConnection reciprocal = curveTowardPeer.isPrimary() ?
                curveTowardPeer.secondary() :
                curveTowardPeer;
            peer.anchorPeerCurves.put(getBlockPos().immutable(), reciprocal);
            peer.curvesChanged();
            peer.setChanged();
            peer.notifyClientSync();
            peer.syncAnchorVisualBlockStateDeferred();
        }
        final BezierConnection primary = curveTowardPeer.isPrimary() ?
            curveTowardPeer :
            curveTowardPeer.secondary();
        if (previous != null) {
            final BezierConnection oldPrimary = previous.isPrimary() ? previous : previous.secondary();
            // Old fake tracks are removed (true) before the new primary places its own (false).
            CoasterTrackPropagator.manageFakeTracks(level, oldPrimary, true);
        }
        CoasterTrackPropagator.manageFakeTracks(level, primary, false);
        setChanged();
        notifyClientSync();
        syncAnchorVisualBlockStateDeferred();
        // Coaster curves get symmetric handle lengths recorded from the runtime curve, keyed by
        // its primary.
        if (CoasterPeerCurveHandleLengths.isCoaster(curveTowardPeer)) {
            final BezierConnection p = curveTowardPeer.isPrimary() ? curveTowardPeer : curveTowardPeer.secondary();
            CoasterPeerCurveHandleLengths.putSymmetricFromRuntime(p);
        }
        // Both endpoints are handed to the propagator, followed by the junction refresh step.
        CoasterTrackPropagator.touch(level, List.of(getBlockPos(), peerAnchor));
        queueJunctionVisualRefresh(level);
    }

    /**
     * Runs {@link #syncAnchorVisualBlockState} immediately unless the propagator schedules it for later.
     */
    public void syncAnchorVisualBlockStateDeferred() {
        // The propagator may claim the sync for later. Otherwise it runs now.
        if (!CoasterTrackPropagator.scheduleVisualBlockStateSync(getBlockPos())) {
            syncAnchorVisualBlockState();
        }
    }

    /**
     * Shorthand passing ZERO, which the overload ignores as an extra seed.
     */
    private void queueJunctionVisualRefresh(final ServerLevel level) {
        queueJunctionVisualRefresh(level, BlockPos.ZERO);
    }

    private void queueJunctionVisualRefresh(final ServerLevel level, final BlockPos... extraAnchorEndpoints) {
        // Proceeds only when the level reports itself as client side. Otherwise nothing is queued.
        if (!level.isClientSide()) {
            return;
        }
        // Gathers this anchor, any extra endpoints that are neither null nor ZERO, and both
        // endpoints of each current curve. The LinkedHashSet drops duplicates and keeps insertion
        // order.
        final Set<BlockPos> anchorEndpoints = new LinkedHashSet<>();
        anchorEndpoints.add(getBlockPos());
        for (final BlockPos extra : extraAnchorEndpoints) {
            if (extra != null && !extra.equals(BlockPos.ZERO)) {
                anchorEndpoints.add(extra.immutable());
            }
        }
        for (final BezierConnection bc : anchorPeerCurves.values()) {
            if (bc != null) {
                final BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
                anchorEndpoints.add(p.bePositions.getFirst());
                anchorEndpoints.add(p.bePositions.getSecond());
            }
        }
        AnchorJunctionVisualRefresh.scheduleClusterRefresh(
            level,
            anchorEndpoints.toArray(BlockPos[]::new)
        );
    }

    public void removeAnchorPeerCurve(final ServerLevel level, final BlockPos peerAnchor) {
        // Tints and the curve are removed first. Seeds then cover this anchor, the peer, both ends
        // of the removed curve and both ends of each remaining curve.
        anchorPeerCurveRailDiffuseRgb.remove(peerAnchor);
        anchorPeerCurveBeamDiffuseRgb.remove(peerAnchor);
        final BezierConnection removed = anchorPeerCurves.remove(peerAnchor);
        curvesChanged();
        final Set<BlockPos> junctionRefreshSeeds = new LinkedHashSet<>();
        junctionRefreshSeeds.add(getBlockPos());
        junctionRefreshSeeds.add(peerAnchor);
        if (removed != null) {
            final BezierConnection p = removed.isPrimary() ? removed : removed.secondary();
            junctionRefreshSeeds.add(p.bePositions.getFirst());
            junctionRefreshSeeds.add(p.bePositions.getSecond());
        }
        for (final BezierConnection bc : anchorPeerCurves.values()) {
            if (bc != null) {
                final BezierConnection rem = bc.isPrimary() ? bc : bc.secondary();
                junctionRefreshSeeds.add(rem.bePositions.getFirst());
                junctionRefreshSeeds.add(rem.bePositions.getSecond());
            }
        }
        // Reconciles against the new leg count before the peer drops its reciprocal copy.
        reconcileLegDerivedState();
        if (level.getBlockEntity(peerAnchor) instanceof final CoasterAnchorpointBlockEntity peer) {
            peer.dropReciprocalPeerCurve(getBlockPos());
        }
        // Only when a curve really existed are its handle-length edge and fake tracks torn down,
        // through its primary.
        if (removed != null) {
            CoasterPeerCurveHandleLengths.removeEdge(removed.isPrimary() ? removed : removed.secondary());
            AnchorPeerFakeTracks.manageFakeTracksAlong(
                level,
                removed.isPrimary() ? removed : removed.secondary(),
                true
            );
        }
        setChanged();
        notifyClientSync();
        // The block state is synced at once, and the propagator and junction refresh follow.
        syncAnchorVisualBlockState();
        CoasterTrackPropagator.touch(level, List.of(getBlockPos(), peerAnchor));
        queueJunctionVisualRefresh(
            level,
            junctionRefreshSeeds.toArray(BlockPos[]::new)
        );
    }

    /**
     * getLiftBlocks is used, so an anchor without a stored lift still gets the default offset. A
     * lift within 1e-9 of zero, or a position that is not an anchor, returns the base center.
     */
    public static Vec3 worldCenter(final Level level, final BlockPos anchorPos) {
        final Vec3 base = worldCenterBase(level, anchorPos);
        if (!(level.getBlockEntity(anchorPos) instanceof final CoasterAnchorpointBlockEntity be)) {
            return base;
        }
        final float lift = be.getLiftBlocks();
        if (Math.abs(lift) < 1.0e-9f) {
            return base;
        }
        final Vec3 dir = anchorLiftDirection(level, anchorPos);
        return base.add(dir.scale(lift));
    }

    /** Anchor center from its facing, without the lift offset. */
    public static Vec3 worldCenterBase(final Level level, final BlockPos anchorPos) {
        // Falls back to the entity's own state when the world state lacks FACING. With neither, UP
        // is assumed.
        BlockState state = level.getBlockState(anchorPos);
        if (!state.hasProperty(CoasterAnchorpointBlock.FACING) &&
            level.getBlockEntity(anchorPos) instanceof final CoasterAnchorpointBlockEntity be) {
            state = be.getBlockState();
        }
        final Direction facing = state.hasProperty(CoasterAnchorpointBlock.FACING) ?
            state.getValue(CoasterAnchorpointBlock.FACING) :
            Direction.UP;
        // The point sits a quarter block from the face opposite the facing. For example, facing UP
        // at (10,64,-3) gives (10.5,64.25,-2.5), and facing NORTH gives z offset 0.75.
        final Vec3 local = switch (facing) {
            case UP -> new Vec3(0.5, 0.25, 0.5);
            case DOWN -> new Vec3(0.5, 0.75, 0.5);
            case NORTH -> new Vec3(0.5, 0.5, 0.75);
            case SOUTH -> new Vec3(0.5, 0.5, 0.25);
            case WEST -> new Vec3(0.75, 0.5, 0.5);
            case EAST -> new Vec3(0.25, 0.5, 0.5);
        };
        return Vec3.atLowerCornerOf(anchorPos).add(local).add(0.0, 0.0, 0.0);
    }

    /**
     * Same as worldCenter but with a lift supplied by the caller instead of the stored one. A
     * near-zero lift returns the base center.
     */
    public static Vec3 worldCenterWithLift(final Level level, final BlockPos anchorPos, final float liftBlocks) {
        final Vec3 base = worldCenterBase(level, anchorPos);
        if (Math.abs(liftBlocks) < 1.0e-9f) {
            return base;
        }
        return base.add(anchorLiftDirection(level, anchorPos).scale(liftBlocks));
    }

    /**
     * Uses the face normal for the tangent of the first incident coaster curve. It falls back to
     * the facing vector when the position is not an anchor, has no such curves, gives no tangent,
     * or yields a near-zero normal.
     */
    public static Vec3 anchorLiftDirection(final Level level, final BlockPos anchorPos) {
        final Vec3 fallback = localUp(level, anchorPos);
        if (!(level.getBlockEntity(anchorPos) instanceof final CoasterAnchorpointBlockEntity be)) {
            return fallback;
        }
        final List<BezierConnection> incident = CoasterBezierHandleEdit.incidentPrimaryCoasterCurves(level, be);
        if (incident.isEmpty()) {
            return fallback;
        }
        final Vec3 t = CoasterBezierHandleEdit.tangentIntoFromAnchor(incident.get(0), anchorPos);
        if (t == null) {
            return fallback;
        }
        final Vec3 face = CoasterTrackPlacement.anchorFaceNormalForAxis(level, anchorPos, t);
        return face.lengthSqr() < 1.0e-12 ? fallback : face.normalize();
    }

    /**
     * Unit vector of FACING, with UP assumed when absent. For example, NORTH gives (0,0,-1).
     */
    public static Vec3 localUp(final Level level, final BlockPos anchorPos) {
        final BlockState state = level.getBlockState(anchorPos);
        final Direction facing = state.hasProperty(CoasterAnchorpointBlock.FACING) ?
            state.getValue(CoasterAnchorpointBlock.FACING) :
            Direction.UP;
        return Vec3.atLowerCornerOf(facing.getUnitVec3i()).normalize();
    }

    /**
     * Curve start point, unit direction toward the peer center, and the anchor face normal for
     * that direction.
     */
    public record AnchorEndpointTowardPeer(Vec3 worldStart, Vec3 axisIntoCurve, Vec3 normal) {}

    /**
     * Instance form of endpointTowardPeerAt, using this entity's own position.
     */
    @Nullable
    public AnchorEndpointTowardPeer endpointTowardPeer(final Level level, final BlockPos peerAnchor) {
        return endpointTowardPeerAt(level, getBlockPos(), peerAnchor);
    }

    /** Position-keyed {@link #endpointTowardPeer}; null when both centers coincide. */
    @Nullable
    public static AnchorEndpointTowardPeer endpointTowardPeerAt(final Level level, final BlockPos selfPos, final BlockPos peerAnchor) {
        // Both centers include their lifts. For example, self at (0.5,64.75,0.5) and peer at
        // (4.5,64.75,0.5) give axis (1,0,0).
        final Vec3 centerSelf = worldCenter(level, selfPos);
        final Vec3 towardPeer = worldCenter(level, peerAnchor).subtract(centerSelf);
        if (towardPeer.lengthSqr() < 1.0e-12) {
            return null;
        }
        final Vec3 axisInto = towardPeer.normalize();
        final Vec3 anchorNormal = CoasterTrackPlacement.anchorFaceNormalForAxis(level, selfPos, axisInto);
        return new AnchorEndpointTowardPeer(centerSelf, axisInto, anchorNormal);
    }

    /**
     * Subtracts the component along the axis. v=(1,1,0) with axis (0,1,0) gives (1,0,0). A
     * near-zero axis is treated as +Y.
     */
    private static Vec3 projectPerpendicular(final Vec3 v, final Vec3 axis) {
        final Vec3 a = axis.lengthSqr() < 1.0e-10 ? new Vec3(0, 1, 0) : axis.normalize();
        return v.subtract(a.scale(a.dot(v)));
    }

    /**
     * Projects the normal off the axis. If that collapses, it tries X and then Z, so a unit result
     * exists for any axis that is not near zero.
     */
    private static Vec3 orthonormalToAxis(final Vec3 normal, final Vec3 axis) {
        Vec3 n = projectPerpendicular(normal, axis);
        if (n.lengthSqr() < 1.0e-10) {
            n = projectPerpendicular(new Vec3(1, 0, 0), axis);
        }
        if (n.lengthSqr() < 1.0e-10) {
            n = projectPerpendicular(new Vec3(0, 0, 1), axis);
        }
        return n.normalize();
    }

    /** Server -> client flush of this anchor's state; server only, and left to the propagator while it batches block syncs. */
    private void notifyClientSync() {
        // Clients also reach this method, but only a server level pushes the update.
        if (level instanceof ServerLevel && !CoasterTrackPropagator.scheduleBlockSyncIfBatching(getBlockPos())) {
            notifyUpdate();
        }
    }

    /** Root tag key; the legacy top-level keys are read only as a fallback. */
    private static final String ROOT = "SampCoastersData";

    /**
     * Calls the base write, then collects this class's state into one compound stored under ROOT.
     * Optional entries are left out in their default state, which read() maps back to the same
     * defaults.
     */
    @Override
    protected void write(final ValueOutput output, final boolean clientPacket) {
        super.write(output, clientPacket);
        final CompoundTag tag = new CompoundTag();
        final ListTag anchorCurveList = new ListTag();
        for (final Map.Entry<BlockPos, BezierConnection> e : anchorPeerCurves.entrySet()) {
            final CompoundTag c = new CompoundTag();
            c.putLong("Peer", e.getKey().asLong());
            // getOrThrow makes an encoding failure abort the save rather than drop the curve
            // silently.
            c.put("Bezier", BezierConnection.CODEC.encodeStart(NbtOps.INSTANCE, e.getValue()).getOrThrow());
            final BezierConnection raw = e.getValue(), p = raw.isPrimary() ? raw : raw.secondary();
            // Handle lengths are written only for coaster-material curves that have canonical
            // lengths stored. They are read through the primary, so both orientations give the
            // same HLo and HHi.
            if (CoasterTrackMaterials.COASTER.getId().equals(p.getMaterial().getId())) {
                final Couple<Double> hl = CoasterPeerCurveHandleLengths.getCanonicalLengths(p);
                if (hl != null) {
                    c.putDouble("HLo", hl.getFirst());
                    c.putDouble("HHi", hl.getSecond());
                }
            }
            anchorCurveList.add(c);
        }
        tag.put("AnchorPeerCurves", anchorCurveList);
        final ListTag tintList = new ListTag();
        final HashSet<BlockPos> tintPeers = new HashSet<>();
        tintPeers.addAll(anchorPeerCurveRailDiffuseRgb.keySet());
        tintPeers.addAll(anchorPeerCurveBeamDiffuseRgb.keySet());
        // Peers from both tint maps are merged. A peer whose words are both zero writes nothing.
        for (final BlockPos peer : tintPeers) {
            final int r = anchorPeerCurveRailDiffuseRgb.getOrDefault(peer, 0);
            final int b = anchorPeerCurveBeamDiffuseRgb.getOrDefault(peer, 0);
            if (r == 0 && b == 0) {
                continue;
            }
            final CompoundTag c = new CompoundTag();
            c.putLong("Peer", peer.asLong());
            c.putInt("RailRGB", r);
            c.putInt("BeamRGB", b);
            tintList.add(c);
        }
        tag.put("AnchorPeerCurveTints", tintList);
        if (!trackMaterialPalette.isEmpty()) {
            final ListTag palette = new ListTag();
            for (final String id : trackMaterialPalette) { // custom material ids, indexed by (variant - 128)
                palette.add(StringTag.valueOf(id));
            }
            tag.put("TrackMaterials", palette);
        }
        tag.putFloat("JointBank", jointBankRadians);
        tag.putLong("Origin", getBlockPos().asLong()); // detects moves on load
        board.write(tag);
        // Mode and percent are written together and only for a non-NONE mode. Otherwise read()
        // restores NONE and 100.
        if (effectorMode != AnchorMode.NONE) {
            tag.putString("EffectorMode", effectorMode.name());
            tag.putInt("EffectorPercent", effectorPercent);
        }
        if (!poweredSections.isEmpty()) {
            tag.put("PoweredSections", PoweredSection.writeList(poweredSections));
        }
        if (!Float.isNaN(liftBlocks)) {
            tag.putFloat("Lift", liftBlocks);
        }
        if (!Float.isNaN(openEndExtensionBlocks)) {
            tag.putFloat("OpenEndExtension", openEndExtensionBlocks);
        }
        if (chainLiftShaftAxis != null) {
            tag.putString("ChainLiftShaftAxis", chainLiftShaftAxis.getName());
        }
        // All span keys depend on the end ref. Segments and the travel sign are further omitted
        // when empty or zero.
        if (chainLiftEndRef != null) {
            final CompoundTag span = new CompoundTag();
            chainLiftEndRef.write(span);
            tag.put("ChainLiftSpan", span);
            tag.putDouble("ChainLiftCommittedLength", chainLiftCommittedLength);
            tag.putLong("ChainLiftFirstHop", chainLiftFirstHop.asLong());
            if (!chainLiftCommittedSegments.isEmpty()) {
                tag.put("ChainLiftCommittedSegments", ChainLiftCommittedSegment.writeList(chainLiftCommittedSegments));
            }
            if (chainLiftTravelSign != 0) {
                tag.putInt("ChainLiftTravelSign", chainLiftTravelSign);
            }
        }
        output.store(ROOT, CompoundTag.CODEC, tag);
    }

    /** Keys of the older top-level layout - read only as the fallback when {@link #ROOT} is absent. */
    private static final String[] LEGACY_TOP_LEVEL_KEYS = {
        "AnchorPeerCurves",
        "AnchorPeerCurveTints",
        "JointBank",
        "EffectorMode",
        "EffectorPercent",
        "PoweredSections",
        "Lift",
        "OpenEndExtension",
        "ChainLiftShaftAxis",
        "ChainLiftSpan",
        "ChainLiftCommittedLength",
        "ChainLiftFirstHop",
        "ChainLiftCommittedSegments",
        "ChainLiftTravelSign"
    };

    /** Collects those legacy top-level keys into one tag, so they read as if they had lived inside {@link #ROOT}. */
    private static CompoundTag legacyTopLevelData(final ValueInput input) {
        // Copies each legacy key that is present into one compound. Absent keys are skipped, so
        // read() applies its usual defaults.
        final CompoundTag out = new CompoundTag();
        for (final String key : LEGACY_TOP_LEVEL_KEYS) {
            input.read(key, ExtraCodecs.NBT).ifPresent(t -> out.put(key, t));
        }
        return out;
    }

    /**
     * Tolerant {@link BezierConnection} read for persisted peer-curve data. If the codec rejects the tag, retries with couples
     * stored as lists of wrapped compounds unwrapped to bare lists. Returns {@code null} when it still cannot be parsed.
     */
    @Nullable
    private static BezierConnection parseBezier(final CompoundTag bezier) {
        // A first parse through the codec. On failure, the retry works on a copy so the caller's
        // tag is never altered.
        final Optional<BezierConnection> parsed = BezierConnection.CODEC.parse(NbtOps.INSTANCE, bezier).result();
        if (parsed.isPresent()) {
            return parsed.get();
        }
        final CompoundTag upgraded = bezier.copy();
        unwrapCouple(upgraded, "Positions", "Pos");
        unwrapCouple(upgraded, "Starts", "V");
        unwrapCouple(upgraded, "Axes", "V");
        unwrapCouple(upgraded, "Normals", "V");
        return BezierConnection.CODEC.parse(NbtOps.INSTANCE, upgraded).result().orElse(null);
    }

    /** {@code tag.getList(key)} of compounds -> the same list of bare {@code get(inner)} values (no-op when already bare lists/absent). */
    private static void unwrapCouple(final CompoundTag tag, final String key, final String inner) {
        // Checks only the first entry's type. [{Pos:X},{Pos:Y}] becomes [X,Y], and compounds
        // lacking the inner key are dropped.
        final ListTag list = tag.getListOrEmpty(key);
        if (list.isEmpty() || !(list.get(0) instanceof CompoundTag)) {
            return;
        }
        final ListTag bare = new ListTag();
        for (final Tag entry : list) {
            if (entry instanceof final CompoundTag c && c.get(inner) != null) {
                bare.add(c.get(inner).copy());
            }
        }
        tag.put(key, bare);
    }

    /**
     * Reads the root compound, or the legacy keys when it is missing, then compares the saved
     * Origin with the current position to decide whether every stored position must be shifted.
     */
    @Override
    protected void read(final ValueInput input, final boolean clientPacket) {
        super.read(input, clientPacket);
        // The shift is skipped while assembling. For example, saved at (0,64,0) and now at
        // (5,64,-2) gives shift (5,0,-2), so a peer at (3,64,0) becomes (8,64,-2).
        final CompoundTag tag = input.read(ROOT, CompoundTag.CODEC).orElseGet(() -> legacyTopLevelData(input));
        final BlockPos savedAt = tag.contains("Origin") ? BlockPos.of(tag.getLongOr("Origin", 0L)) : null;
        final BlockPos shift = savedAt == null || savedAt.equals(getBlockPos()) || ASSEMBLING.get() ?
            null :
            getBlockPos().subtract(savedAt);
        // the block was saved elsewhere: every stored position is shifted by the same delta
        final BlockMove moved = shift == null ? null : BlockMove.shift(savedAt, getBlockPos());
        if (shift != null) {
            movedSinceSave = true;
        }
        // server-side load outside assembly: rewire once deferred tasks run
        if (!clientPacket && level instanceof ServerLevel && !ASSEMBLING.get()) {
            movedSinceSave = true;
            ServerDeferred.run(this::rewireIfMoved);
        }
        anchorPeerCurves.clear();
        curvesChanged();
        for (final Tag value : tag.getListOrEmpty("AnchorPeerCurves")) {
            // Entries lacking Peer or Bezier, or whose curve cannot be parsed even after
            // unwrapping, are skipped without failing the load.
            if (!(value instanceof final CompoundTag c) || !c.contains("Peer") || !c.contains("Bezier")) {
                continue;
            }
            BlockPos peer = BlockPos.of(c.getLongOr("Peer", 0L));
            final BezierConnection bc = parseBezier(c.getCompoundOrEmpty("Bezier"));
            if (bc == null) {
                continue;
            }
            if (shift != null) {
                peer = peer.offset(shift);
                // Block positions move by the block delta, and the curve start points by the same
                // delta as a vector.
                bc.bePositions.replace(p -> p.offset(shift));
                bc.starts.replace(v -> v.add(shift.getX(), shift.getY(), shift.getZ()));
            }
            anchorPeerCurves.put(peer, bc);
            curvesChanged();
            // restore the persisted handle lengths
            if (c.contains("HLo") && c.contains("HHi")) {
                final BezierConnection pri = bc.isPrimary() ? bc : bc.secondary();
                CoasterPeerCurveHandleLengths.putCanonical(pri, c.getDoubleOr("HLo", 0), c.getDoubleOr("HHi", 0));
            }
        }
        // Incremented on every read, client packets included, so the revision changes whenever
        // curves are reloaded.
        anchorCurveRevision++;
        jointBankRadians = tag.contains("JointBank") ? tag.getFloatOr("JointBank", 0f) : DEFAULT_JOINT_BANK_RADIANS;
        effectorMode = tag.contains("EffectorMode") ?
            AnchorMode.parse(tag.getStringOr("EffectorMode", "NONE")) :
            AnchorMode.NONE;
        effectorPercent = tag.getIntOr("EffectorPercent", 100);
        board.read(tag);
        poweredSections.clear();
        // Sections are read against this position. When moved, refs go through the BlockMove and
        // segment endpoints are offset by the shift.
        for (final PoweredSection s : PoweredSection.readList(tag.getListOrEmpty("PoweredSections"), getBlockPos())) {
            poweredSections.add(
                moved == null ? s : new PoweredSection(
                    s.id(), s.mode(), s.percent(),
                    s.startRef() == null ? null : s.startRef().applyAssemblyTransform(moved),
                    s.endRef() == null ? null : s.endRef().applyAssemblyTransform(moved),
                    s.segments().stream()
                        .map(g -> new ChainLiftCommittedSegment(
                            g.edgeFrom().offset(shift), g.edgeTo().offset(shift), g.tStart(), g.tEnd()))
                        .toList(),
                    s.length(), s.settings()));
        }
        sectionLinksDirty = true;
        PoweredSectionIndex.update(this);
        // An absent key gives NaN, restoring the not-configured state that hasLift and
        // hasStoredOpenEndExtension test.
        liftBlocks = tag.contains("Lift") ? tag.getFloatOr("Lift", 0f) : Float.NaN;
        openEndExtensionBlocks = tag.contains("OpenEndExtension") ? tag.getFloatOr("OpenEndExtension", 0f) : Float.NaN;
        chainLiftShaftAxis = tag.contains("ChainLiftShaftAxis") ?
            Direction.Axis.byName(tag.getStringOr("ChainLiftShaftAxis", "")) :
            null;
        ChainLiftEndRef liftRef = null;
        if (tag.contains("ChainLiftSpan")) {
            // A malformed span compound that throws IllegalArgumentException is treated as no span
            // and falls through to clearChainLiftSpanData.
            try {
                liftRef = ChainLiftEndRef.read(tag.getCompoundOrEmpty("ChainLiftSpan"));
            } catch (final IllegalArgumentException ignored) {
            }
        }
        if (liftRef != null) {
            chainLiftEndRef = liftRef;
            // Each span field falls back to its no-span value when its key is absent.
            chainLiftCommittedLength = tag.contains("ChainLiftCommittedLength") ? tag.getDoubleOr("ChainLiftCommittedLength", 0.0) : 0.0;
            chainLiftFirstHop = tag.contains("ChainLiftFirstHop") ?
                BlockPos.of(tag.getLongOr("ChainLiftFirstHop", 0L)) :
                BlockPos.ZERO;
            chainLiftCommittedSegments = tag.contains("ChainLiftCommittedSegments") ?
                ChainLiftCommittedSegment.readList(tag.getListOrEmpty("ChainLiftCommittedSegments")) :
                List.of();
            chainLiftTravelSign = tag.contains("ChainLiftTravelSign") ? tag.getIntOr("ChainLiftTravelSign", 0) : 0;
            // The same shift as the curves: the end ref goes through the BlockMove, and a set
            // first hop and the segment endpoints are offset.
            if (moved != null) {
                chainLiftEndRef = chainLiftEndRef.applyAssemblyTransform(moved);
                if (!chainLiftFirstHop.equals(BlockPos.ZERO)) {
                    chainLiftFirstHop = chainLiftFirstHop.offset(shift);
                }
                chainLiftCommittedSegments = chainLiftCommittedSegments.stream()
                    .map(g -> new ChainLiftCommittedSegment(g.edgeFrom().offset(shift), g.edgeTo().offset(shift), g.tStart(), g.tEnd()))
                    .toList();
            }
        } else {
            clearChainLiftSpanData();
        }
        if (level != null) {
            ChainLiftClientIndex.refreshMembership(this);
        }
        trackMaterialPalette.clear();
        final ListTag palette = tag.getListOrEmpty("TrackMaterials");
        // Palette order is kept, because variant codes index it by position. A non-string entry
        // becomes an empty id.
        for (int i = 0; i < palette.size(); i++) {
            trackMaterialPalette.add(palette.getStringOr(i, ""));
        }
        anchorPeerCurveRailDiffuseRgb.clear();
        anchorPeerCurveBeamDiffuseRgb.clear();
        // Tint keys get the same shift as the curve keys. Entries without Peer, or without any
        // tint key, are skipped.
        for (final Tag tintEntry : tag.getListOrEmpty("AnchorPeerCurveTints")) {
            if (!(tintEntry instanceof final CompoundTag c) || !c.contains("Peer")) {
                continue;
            }
            BlockPos peer = BlockPos.of(c.getLongOr("Peer", 0L));
            if (shift != null) {
                peer = peer.offset(shift);
            }
            final int rail;
            final int beam;
            // The current format reads both words. The older single RGB key feeds the rail tint
            // only, masked to 24 bits, so no variant byte is carried over.
            if (c.contains("RailRGB") || c.contains("BeamRGB")) {
                rail = c.getIntOr("RailRGB", 0);
                beam = c.getIntOr("BeamRGB", 0);
            } else if (c.contains("RGB")) {
                // Legacy single RGB entry: applied to the rail only.
                rail = c.getIntOr("RGB", 0) & 0xFFFFFF;
                beam = 0;
            } else {
                continue;
            }
            // Zero words are not stored, matching the zero-free maps the setters keep.
            if (rail != 0) {
                anchorPeerCurveRailDiffuseRgb.put(peer, rail);
            }
            if (beam != 0) {
                anchorPeerCurveBeamDiffuseRgb.put(peer, beam);
            }
        }
        AnchorPeerCurveClientIndex.refreshMembership(this);
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the tag from getUpdateTag, which is this entity's custom data.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }

    /**
     * Reads the given tag as a non-client load through a reporter that discards problems,
     * replacing curves, tints and the rest of the state.
     */
    public void reloadCurveDataForPonder(final CompoundTag tag, final HolderLookup.Provider registries) {
        read(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag), false);
    }

    /**
     * Rekeys each curve by the peer derived from its own endpoints. The remap of changed keys then
     * moves tints along, and tints without a matching curve are dropped.
     */
    public void repairAnchorPeerCurveKeys() {
        if (anchorPeerCurves.isEmpty()) {
            return;
        }
        final Map<BlockPos, BezierConnection> rebuilt = new HashMap<>();
        // old map key -> repaired peer key; the tint maps are migrated through this remap
        final Map<BlockPos, BlockPos> peerRemap = new HashMap<>();
        final BlockPos self = getBlockPos();
        for (final Map.Entry<BlockPos, BezierConnection> e : anchorPeerCurves.entrySet()) {
            final BezierConnection bc = e.getValue();
            // Null curves are skipped and disappear from the rebuilt map.
            if (bc == null) {
                continue;
            }
            final BlockPos oldPeer = e.getKey();
            final BlockPos peer = peerFromBezierEndpoints(self, oldPeer, bc);
            rebuilt.put(peer.immutable(), bc);
            if (!oldPeer.equals(peer)) {
                peerRemap.put(oldPeer.immutable(), peer.immutable());
            }
        }
        anchorPeerCurves.clear();
        curvesChanged();
        anchorPeerCurves.putAll(rebuilt);
        curvesChanged();
        repairAnchorPeerCurveTintKeys(peerRemap);
    }

    /**
     * Tint keys are remapped where the old curve key was repaired. Any tint whose key has no curve
     * after repair is discarded.
     */
    private void repairAnchorPeerCurveTintKeys(final Map<BlockPos, BlockPos> peerRemap) {
        if (!anchorPeerCurveRailDiffuseRgb.isEmpty()) {
            final Map<BlockPos, Integer> rebuilt = new HashMap<>();
            for (final Map.Entry<BlockPos, Integer> e : new HashMap<>(anchorPeerCurveRailDiffuseRgb).entrySet()) {
                final BlockPos key = peerRemap.getOrDefault(e.getKey(), e.getKey());
                if (anchorPeerCurves.containsKey(key)) {
                    rebuilt.put(key.immutable(), e.getValue());
                }
            }
            anchorPeerCurveRailDiffuseRgb.clear();
            anchorPeerCurveRailDiffuseRgb.putAll(rebuilt);
        }
        if (!anchorPeerCurveBeamDiffuseRgb.isEmpty()) {
            final Map<BlockPos, Integer> rebuilt = new HashMap<>();
            for (final Map.Entry<BlockPos, Integer> ex : new HashMap<>(anchorPeerCurveBeamDiffuseRgb).entrySet()) {
                final BlockPos key = peerRemap.getOrDefault(ex.getKey(), ex.getKey());
                if (anchorPeerCurves.containsKey(key)) {
                    rebuilt.put(key.immutable(), ex.getValue());
                }
            }
            anchorPeerCurveBeamDiffuseRgb.clear();
            anchorPeerCurveBeamDiffuseRgb.putAll(rebuilt);
        }
    }

    /**
     * Prefers geometry when this anchor is one endpoint. With self A and endpoints (A,B), a tag
     * key C or A yields B and a tag key B stays B. When self is not an endpoint, the tag key is
     * kept.
     */
    private static BlockPos peerFromBezierEndpoints(final BlockPos self, final BlockPos peerFromTag, final BezierConnection bc) {
        final BlockPos firstEnd = bc.bePositions.getFirst();
        final BlockPos secondEnd = bc.bePositions.getSecond();
        final BlockPos peerFromGeometry;
        if (self.equals(firstEnd)) {
            peerFromGeometry = secondEnd;
        } else if (self.equals(secondEnd)) {
            peerFromGeometry = firstEnd;
        } else {
            peerFromGeometry = null;
        }
        if (peerFromGeometry == null) {
            return peerFromTag;
        }
        if (!peerFromTag.equals(firstEnd) && !peerFromTag.equals(secondEnd)) {
            return peerFromGeometry;
        }
        return peerFromTag.equals(self) ? peerFromGeometry : peerFromTag;
    }
}
