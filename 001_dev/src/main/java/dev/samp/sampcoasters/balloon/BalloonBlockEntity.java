/*
 * Holds, inside a balloon pod's zone, which host sub-level and cell the balloon is tethered to,
 * the host's lattice cell and the balloon colour. Binding or recolouring marks the entity dirty
 * and pushes both a block update and a data packet so clients redraw. Host fields and colour are
 * persisted and sent as the update tag. On removal the tether for the pod at its position is
 * unregistered.
 */
package dev.samp.sampcoasters.balloon;

import net.minecraft.world.level.block.Block;
import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class BalloonBlockEntity extends BlockEntity {

    /** Default balloon colour (red). */
    public static final int DEFAULT_COLOR = 0xE0392F;

    private UUID hostSubLevelId = new UUID(0L, 0L);
    private BlockPos hostPos = BlockPos.ZERO;
    /** Plot lattice cell of the host block, resolved at bind/refresh time; ZERO when unknown. */
    private BlockPos hostLatticePos = BlockPos.ZERO;

    private int color = DEFAULT_COLOR;

    public int color() {
        return color;
    }

    public void setColor(int rgb) {
        // Keeps only the low 24 RGB bits, so 0xFF00FF00 is stored as 0x00FF00.
        this.color = rgb & 0xFFFFFF;
        setChanged();
        notifyClientSync();
    }

    public BalloonBlockEntity(BlockPos pos, BlockState state) {
        super(SampCoastersBlocks.BALLOON_BE.get(), pos, state);
    }

    public void bindHost(BalloonHostKey host) {
        this.hostSubLevelId = host.hostPodId();
        this.hostPos = host.cell().immutable();
        // The lattice cell can only be resolved on the server; on a client, or before a level is
        // set, it keeps its previous value.
        if (this.level instanceof ServerLevel serverLevel) {
            refreshHostLattice(serverLevel, host);
        }
        setChanged();
        notifyClientSync();
    }

    public void rebindHost(BalloonHostKey host) {
        // Behaves exactly like bindHost.
        bindHost(host);
    }

    /** Recompute lattice host pos from the current state of the host sub-level. */
    public void refreshHostLattice(ServerLevel serverLevel, BalloonHostKey host) {
        ServerPod hostSub =
                BalloonPlacement.resolveHostSub(serverLevel, host.hostPodId());
        if (hostSub != null) {
            // If the host sub-level cannot be resolved, the previous lattice cell is kept rather
            // than cleared.
            this.hostLatticePos = BalloonPlacement.zoneLatticeCell(hostSub, host.cell()).immutable();
        }
    }

    public BalloonHostKey hostKey() {
        return new BalloonHostKey(hostSubLevelId, hostPos);
    }

    public BlockPos hostPos() {
        return hostPos;
    }

    @Nullable
    public BlockPos hostLatticePos() {
        // Callers get null for the ZERO marker instead of the marker itself.
        return hostLatticePos.equals(BlockPos.ZERO) ? null : hostLatticePos;
    }

    public UUID hostPodId() {
        return hostSubLevelId;
    }

    @Nullable
    public ServerPod resolveHostSubLevel(ServerLevel serverLevel) {
        LevelPods raw = Pods.in(serverLevel);
        if (!(raw instanceof ServerPods container)) {
            return null;
        }
        // Returns null when the level has no server pod container, the id is unknown, or the pod
        // was removed.
        if (!(container.byId(hostSubLevelId) instanceof ServerPod ssl)
                || ssl.isRemoved()) {
            return null;
        }
        // Reject entries whose host block has been removed (sub-level still alive but block gone).
        return ssl.zone().localBlocks().getBlockState(hostPos).isAir() ? null : ssl;
    }

    private void notifyClientSync() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Looks up the pod containing this block entity; the block update is sent at that zone's
        // centre rather than at the entity's own position.
        Pod balloonSub = Pods.at(serverLevel, this.getBlockPos());
        if (balloonSub != null) {
            // Push a block update at the balloon plot's centre so clients refresh it.
            BlockState state = this.getBlockState();
            serverLevel.sendBlockUpdated(balloonSub.zone().center(), state, state, Block.UPDATE_ALL);
        }
        // Also send BE update packet so getUpdateTag() syncs color to client BlockEntity renderer.
        try {
            // The packet goes to every player in the level, with no distance filter. Any failure
            // is logged and swallowed, so setColor and bindHost still complete.
            ClientboundBlockEntityDataPacket pkt = this.getUpdatePacket();
            for (ServerPlayer p : serverLevel.players()) {
                p.connection.send(pkt);
            }
        } catch (Throwable diagErr) {
            CoasterDiag.log("[COASTER] BalloonBlockEntity failed", diagErr);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("HostSubLevel", UUIDUtil.CODEC, hostSubLevelId);
        output.putLong("HostPos", hostPos.asLong());
        output.putInt("Color", this.color);
        // The lattice cell is written only when known. On load a missing key reads as 0, which is
        // ZERO and therefore "unknown" again.
        if (!hostLatticePos.equals(BlockPos.ZERO)) {
            output.putLong("HostLatticePos", hostLatticePos.asLong());
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing values fall back to the same defaults as the field initialisers.
        this.hostSubLevelId = input.read("HostSubLevel", UUIDUtil.CODEC).orElse(new UUID(0L, 0L));
        this.hostPos = BlockPos.of(input.getLongOr("HostPos", 0L));
        this.color = input.getIntOr("Color", DEFAULT_COLOR);
        this.hostLatticePos = BlockPos.of(input.getLongOr("HostLatticePos", 0L));
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved data without metadata, so the client receives the
        // colour and host fields.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public void setRemoved() {
        // Unregistering must happen before super.setRemoved() while the level and position are
        // still usable.
        if (this.level instanceof ServerLevel serverLevel) {
            Pod sub = Pods.at(serverLevel, this.getBlockPos());
            if (sub != null) {
                BalloonTetherController.unregister(sub.id());
            }
        }
        super.setRemoved();
    }
}
