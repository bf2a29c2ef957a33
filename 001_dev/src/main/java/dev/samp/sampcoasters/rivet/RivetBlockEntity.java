package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.ServerDeferred;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.Link;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class RivetBlockEntity extends BlockEntity {
	/** UUID of the host sub-level, if any—kept up to date with {@link #hostPos}. */
	@Nullable
	private UUID hostSubLevelId;

	/** Host block position, in level or sub-level plot coordinates. */
	private BlockPos hostPos = BlockPos.ZERO;

	/** Outward {@link Direction} of the attachment on {@link #hostPos}. */
	private Direction face = Direction.UP;

	/** Face attachment offset (0..1) in host block-local coordinates. */
	private double attachLx;
	private double attachLy;
	private double attachLz;
	/** Yaw around the face-normal axis, wrapped by {@link RivetPlacement#wrapYRotationDegrees}. */
	private int yRotationDegrees;

	/** Whether {@link #hostPos} was on a cart sub-level when the host lock was last applied. */
	private boolean hostOnCartSubLevel;

	/** Constraint handles when locked to a host sub-level or fixed to the world; cleared on {@link #setRemoved}. */
	private final List<Link> constraintHandles = new ArrayList<>();

	public RivetBlockEntity(BlockPos pos, BlockState state) {
		super(SampCoastersBlocks.RIVET_BE.get(), pos, state);
	}

	/** Sets the host identity, face attachment and yaw only; constraints are applied by {@link #applyHostLock}. */
	public void bindHost(RivetHostKey host, Direction face, RivetPlacement.Attachment attachment, int yRotationDegrees) {
		this.hostSubLevelId = host.hostPodId();
		this.hostPos = host.cell().immutable();
		this.face = face;
		this.attachLx = attachment.lx();
		this.attachLy = attachment.ly();
		this.attachLz = attachment.lz();
		this.yRotationDegrees = RivetPlacement.wrapYRotationDegrees(yRotationDegrees);
		this.setChanged();
	}

	/** @see #bindHost(RivetHostKey, Direction, RivetPlacement.Attachment, int) */
	public void bindHost(RivetHostKey host, Direction face, RivetPlacement.Attachment attachment) {
		this.bindHost(host, face, attachment, 0);
	}

	/** Rebinds to a new host while keeping the current yaw. */
	public void rebindHost(RivetHostKey host, Direction face, RivetPlacement.Attachment attachment) {
		this.bindHost(host, face, attachment, yRotationDegrees);
	}

	public RivetHostKey hostKey() {
		return new RivetHostKey(this.hostSubLevelId, this.hostPos);
	}

	public BlockPos hostPos() {
		return this.hostPos;
	}

	public Direction face() {
		return this.face;
	}

	public RivetPlacement.Attachment attachment() {
		return new RivetPlacement.Attachment(this.attachLx, this.attachLy, this.attachLz);
	}

	public int yRotationDegrees() {
		return this.yRotationDegrees;
	}

	public RivetAnchorKey anchorKey() {
		return new RivetAnchorKey(this.hostKey(), this.face, this.attachLx, this.attachLy, this.attachLz);
	}

	/** True when the host was on a cart sub-level when the host lock was last applied (see {@link #applyHostLock}). */
	public boolean compensatesCartHostUniversalDrag() {
		return this.hostOnCartSubLevel;
	}

	/**
	 * Locks this rivet to the host sub-level (when the host cell is on one) using three
	 * {@link Link}s at face, distal and lateral anchors;
	 * otherwise fixes it to the world via {@link #addWorldLock}. Any previous rivet locks are removed first.
	 */
	public void applyHostLock(ServerPod rivetSub) {
		// Old handles are released before any early return, so a rivet whose level, container or
		// sub-level is unavailable ends up with no constraints at all rather than stale ones.
		this.removeWorldLock();
		if (!(this.level instanceof ServerLevel serverLevel)) return;
		if (rivetSub.isRemoved()) return;
		var raw = Pods.in(serverLevel);
		if (!(raw instanceof ServerPods container)) return;

		// An empty host cell cannot be locked to; teardown is queued instead of run here because
		// this may be called from inside block-change or lifecycle handling.
		if (serverLevel.getBlockState(this.hostPos).isAir()) {
			scheduleMissingHostTeardown(serverLevel, rivetSub.id());
			return;
		}

		ServerPod hostSub = this.resolveHostSubLevel(serverLevel);

		BlockPos rivetCell = rivetSub.zone().center();
		// A host resolving to the rivet's own sub-level falls through to the world lock, so a
		// rivet never constrains a body to itself.
		if (hostSub != null && !hostSub.id().equals(rivetSub.id())) {
			// Three anchor pairs (face, distal, lateral) pin the rivet's position and orientation to the host.
			Quaterniond relativeOrient = RivetPoseAlignment.nominalRelativeOrientation(serverLevel, hostSub, this);
			Vec3 hostAnchorZone = RivetPlacement.faceAnchorZone(this.hostPos, this.face, this.attachLx, this.attachLy, this.attachLz);
			Vec3 rivetAnchorZone = RivetPlacement.rivetOutwardAnchorZone(rivetCell);
			addHostLock(container, hostSub, rivetSub, hostAnchorZone, rivetAnchorZone, relativeOrient);
			Vec3 hostDistalPlot = RivetPlacement.hostDistalAnchorZone(this.hostPos, this.face, this.attachLx, this.attachLy, this.attachLz);
			Vec3 rivetDistalPlot = RivetPlacement.rivetDistalAnchorZone(rivetCell);
			addHostLock(container, hostSub, rivetSub, hostDistalPlot, rivetDistalPlot, relativeOrient);
			Vec3 hostLateralPlot = RivetPlacement.hostLateralAnchorZone(
					this.hostPos,
					this.face,
					this.attachLx,
					this.attachLy,
					this.attachLz,
					this.yRotationDegrees
			);
			Vec3 rivetLateralPlot = RivetPlacement.rivetLateralAnchorZone(rivetCell);
			addHostLock(container, hostSub, rivetSub, hostLateralPlot, rivetLateralPlot, relativeOrient);
			this.refreshHostCartDragCache(serverLevel);
			return;
		}

		Quaterniond orient = RivetPoseAlignment.nominalWorldOrientation(serverLevel, this);
		// The first world anchor pins the rivet's current logical position to its rotation point,
		// so the lock starts from where the rivet already is.
		addWorldLock(container, rivetSub, new Vector3d(rivetSub.pose().position()), new Vector3d(rivetSub.pose().pivot()), orient);
		RivetPlacement.Resolved resolved = RivetPoseAlignment.resolvedFrom(this);
		// The distal and lateral anchors sit 3 blocks out along the face normal and the reference
		// right axis; together with the face anchor these three points fix orientation as well as
		// position.
		Vec3 distalWorld = RivetPlacement.faceAnchorWorld(serverLevel, resolved)
				.add(RivetPlacement.hostFaceOutwardWorld(serverLevel, resolved).scale(3.0));
		Vec3 rivetDistal = RivetPlacement.rivetDistalAnchorZone(rivetCell);
		addWorldLock(container, rivetSub, new Vector3d(distalWorld.x, distalWorld.y, distalWorld.z), new Vector3d(rivetDistal.x, rivetDistal.y, rivetDistal.z), orient);
		Vec3 lateralWorld = RivetPlacement.faceAnchorWorld(serverLevel, resolved)
				.add(RivetPlacement.referenceRightWorld(serverLevel, resolved).scale(3.0));
		Vec3 rivetLateral = RivetPlacement.rivetLateralAnchorZone(rivetCell);
		addWorldLock(container, rivetSub, new Vector3d(lateralWorld.x, lateralWorld.y, lateralWorld.z), new Vector3d(rivetLateral.x, rivetLateral.y, rivetLateral.z), orient);
		// Refreshed on both paths, so a rivet moved from a cart host to a world host stops being
		// drag-compensated.
		this.refreshHostCartDragCache(serverLevel);
	}

	/**
	 * Defers rivet removal to a later server task when the host cell is empty. Skips the teardown if the
	 * rivet is already being removed, its sub-level is gone, or the host cell is no longer empty.
	 */
	private static void scheduleMissingHostTeardown(ServerLevel level, UUID rivetSubLevelId) {
		level.getServer().execute(() -> {
			// The task runs later, so every precondition is checked again; the rivet may already
			// be removed or the host refilled by then.
			if (RivetRemoval.isRemoving(rivetSubLevelId)) return;
			var raw = Pods.in(level);
			if (!(raw instanceof ServerPods container)) return;
			var subLevel = container.byId(rivetSubLevelId);
			if (!(subLevel instanceof ServerPod rivetSub)) return;
			if (rivetSub.isRemoved()) return;
			// The rivet block entity always lives at the origin of its own plot.
			var plotBlockEntity = rivetSub.zone().localBlocks().getBlockEntity(BlockPos.ZERO);
			if (!(plotBlockEntity instanceof RivetBlockEntity be)) return;
			if (level.getBlockState(be.hostPos()).isAir()) {
				RivetRemoval.onHostBroken(level, rivetSub);
			}
		});
	}

	/**
	 * Adds a fixed constraint between host and rivet sub-levels using plot-space anchors.
	 * The orientation term is computed from nominal host/rivet poses when the lock is applied.
	 */
	private void addHostLock(
			ServerPods container,
			ServerPod hostSub,
			ServerPod rivetSub,
			Vec3 hostPlot,
			Vec3 rivetPlot,
			Quaterniond relativeOrient
	) {
		Link handle = container.solver().fix(
				hostSub,
				rivetSub,
				new Vector3d(hostPlot.x, hostPlot.y, hostPlot.z),
				new Vector3d(rivetPlot.x, rivetPlot.y, rivetPlot.z),
				relativeOrient
		);
		// A null handle is not stored, so removeWorldLock only releases links the solver actually
		// created.
		if (handle != null) constraintHandles.add(handle);
	}

	/**
	 * Adds a fixed constraint between world space (null body) and the rivet sub-level, with explicit
	 * world point / local point / orientation targets.
	 */
	private void addWorldLock(
			ServerPods container,
			ServerPod rivetSub,
			Vector3d worldPoint,
			Vector3d rivetPoint,
			Quaterniond orient
	) {
		Link handle = container.solver().fix(null, rivetSub, worldPoint, rivetPoint, orient);
		if (handle != null) constraintHandles.add(handle);
	}

	/**
	 * Tears down all rivet constraints.
	 */
	public void removeWorldLock() {
		// Must run before a new lock is added; otherwise old and new constraints would both act on
		// the same body.
		for (Link handle : constraintHandles) handle.remove();
		constraintHandles.clear();
	}

	/* ---------- NBT ---------- */

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putLong("HostPos", this.hostPos.asLong());
		output.putString("Face", this.face.getSerializedName());
		output.putDouble("AttachLx", this.attachLx);
		output.putDouble("AttachLy", this.attachLy);
		output.putDouble("AttachLz", this.attachLz);
		output.putInt("YRotation", this.yRotationDegrees);
		// Absent for world-hosted rivets; loadAdditional reads a missing key back as null.
		if (this.hostSubLevelId != null) output.store("HostSubLevel", UUIDUtil.CODEC, this.hostSubLevelId);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Missing fields fall back to the origin, an up face and the face center (0.5, 0, 0.5),
		// with yaw wrapped as in bindHost.
		this.hostPos = BlockPos.of(input.getLongOr("HostPos", 0L));
		this.face = Direction.byName(input.getStringOr("Face", ""));
		// Direction.byName returns null for unknown or empty names, so a corrupt tag still yields
		// a usable face.
		if (this.face == null) this.face = Direction.UP;
		this.attachLx = input.getDoubleOr("AttachLx", 0.5);
		this.attachLy = input.getDoubleOr("AttachLy", 0.0);
		this.attachLz = input.getDoubleOr("AttachLz", 0.5);
		this.yRotationDegrees = RivetPlacement.wrapYRotationDegrees(input.getIntOr("YRotation", 0));
		this.hostSubLevelId = input.read("HostSubLevel", UUIDUtil.CODEC).orElse(null);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Sends the full saved state so clients see the same host, face, attachment and yaw as the
		// server.
		return saveWithoutMetadata(registries);
	}

	/* ---------- Lifecycle ---------- */

	@Override
	public void setRemoved() {
		// Constraints are released before the removed flag is set, so a lost block entity cannot
		// leave the rivet pinned.
		this.removeWorldLock();
		super.setRemoved();
	}

	@Override
	public void clearRemoved() {
		super.clearRemoved();
		if (this.level instanceof ServerLevel) {
			// Defer so the containing rivet sub-level can be resolved before locking.
			ServerDeferred.run(() -> {
				// The entity may have been removed between scheduling and running; locking then
				// would leak constraints that nothing later removes.
				if (this.isRemoved()) return;
				if (this.level instanceof ServerLevel serverLevel) {
					Pod containing = Pods.at(serverLevel, this.getBlockPos());
					if (containing instanceof ServerPod ssl && !ssl.isRemoved()) applyHostLock(ssl);
				}
			});
		}
	}

	/**
	 * Resolves the host's containing {@link ServerPod} at {@link #hostPos}, and keeps {@link #hostSubLevelId}
	 * in sync. Returns {@code null} if the host cell is air or not in a live sub-level.
	 */
	@Nullable
	private ServerPod resolveHostSubLevel(ServerLevel serverLevel) {
		if (serverLevel.getBlockState(this.hostPos).isAir()) return null;
		if (Pods.at(serverLevel, this.hostPos) instanceof ServerPod ssl && !ssl.isRemoved()) {
			UUID id = ssl.id();
			// The stored id is only rewritten and marked dirty when it actually changes, avoiding
			// a save on every lock.
			if (!id.equals(this.hostSubLevelId)) {
				this.hostSubLevelId = id;
				this.setChanged();
			}
			return ssl;
		}
		return null;
	}

	private void refreshHostCartDragCache(ServerLevel serverLevel) {
		ServerPod hostSub = this.resolveHostSubLevel(serverLevel);
		this.hostOnCartSubLevel = hostSub != null && CoasterCartResolve.isCartPod(hostSub);
	}
}
