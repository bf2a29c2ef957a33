/*
 * Network payload sent from client to server that removes a coaster cart pod at a clicked block.
 * The server resolves the cart, checks building rights and distance, and plays a break sound. For
 * non-creative players it drops the cart item and the cart's cargo, then runs the balloon,
 * train-link and drive teardown before removing the pod.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.balloon.BalloonCascadePop;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Client to server: remove the placed coaster cart pod found at the clicked position.
 */
public record CoasterCartRemovePayload(BlockPos clicked) implements CustomPacketPayload {

    /**
     * Channel id that pairs this payload with its handler.
     */
    public static final CustomPacketPayload.Type<CoasterCartRemovePayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("sampcoasters", "coaster_cart_remove")
    );
    /**
     * Only the clicked block position goes over the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CoasterCartRemovePayload> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        CoasterCartRemovePayload::clicked,
        CoasterCartRemovePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnServer(CoasterCartRemovePayload payload, PacketContext ctx) {
        // All checks and world changes run inside the queued task, not directly in the packet
        // callback.
        ctx.enqueueWork(() -> {
            Player who = ctx.player();
            // Requests from non-server players, or from players who may not build, are ignored
            // silently.
            if (!(who instanceof ServerPlayer player) || !player.mayBuild()) return;
            if (!(player.level() instanceof ServerLevel level)) return;
            BlockPos clicked = payload.clicked();
            Pod sub = CoasterCartResolve.findCartPodAt(level, clicked);
            // No action unless the clicked position resolves to a live server-side cart pod.
            if (!(sub instanceof ServerPod cart) || cart.isRemoved()) return;
            Vector3d c = CoasterCartResolve.cartCenterWorld(cart);
            Vec3 center = new Vec3(c.x, c.y, c.z);
            // Reach limit of 8 blocks, compared squared against 64.
            if (player.distanceToSqr(center) > 8.0 * 8.0) return;
            level.playSound(null, BlockPos.containing(center), SoundEvents.ITEM_FRAME_BREAK, SoundSource.BLOCKS, 0.7f, 0.9f);
            // Creative removal gives no cart item and no cargo.
            if (!player.isCreative()) {
                Block.popResource(level, BlockPos.containing(center), new ItemStack(SampCoasters.COASTER_CART.get()));
                dropCargo(level, cart, BlockPos.containing(center));
            }
            // The teardown hooks receive the cart or its id while it is still present; remove()
            // comes last.
            BalloonCascadePop.popBalloonsOnHost(level, cart.id());
            CoasterCartTrainLinkConstraint.onCartRemoved(cart);
            CoasterCartKinematicDrive.clear(cart);
            cart.remove();
        });
    }

    /**
     * Scan limit of ±48 cells from the zone center per axis, so at most 97 cells on each axis are
     * visited.
     */
    private static final int MAX_SCAN = 48;
    /**
     * Caps popped block drops per removal; container contents are not counted against it.
     */
    private static final int MAX_DROPS = 1024;

    private static void dropCargo(ServerLevel level, ServerPod cart, BlockPos at) {
        BoundingBox bb = cart.zone().usedBlocks();
        // Used bounds that are null or inverted on any axis mean there is nothing to drop.
        if (bb == null || bb.maxX() < bb.minX() || bb.maxY() < bb.minY() || bb.maxZ() < bb.minZ()) return;
        BlockPos c = cart.zone().center();
        LevelAccessor embedded = cart.zone().localBlocks();
        BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();
        int drops = 0;
        // Used bounds are turned into center-relative local coordinates; e.g. center x 100 with
        // used x from 97 to 104 scans x from -3 to 4.
        for (int x = Math.max(bb.minX() - c.getX(), -MAX_SCAN); x <= Math.min(bb.maxX() - c.getX(), MAX_SCAN); x++)
            for (int y = Math.max(bb.minY() - c.getY(), -MAX_SCAN); y <= Math.min(bb.maxY() - c.getY(), MAX_SCAN); y++)
                for (int z = Math.max(bb.minZ() - c.getZ(), -MAX_SCAN); z <= Math.min(bb.maxZ() - c.getZ(), MAX_SCAN); z++) {
                    BlockState state = embedded.getBlockState(local.set(x, y, z));
                    if (state == null || state.isAir()) continue;
                    // The cart block itself is skipped, since the cart item is dropped separately.
                    if (state.getBlock() instanceof CoasterCartBlock) continue;
                    BlockEntity be = embedded.getBlockEntity(local);
                    // Container contents are dumped at the cart center, except for shulker boxes.
                    if (be instanceof Container inv && !(be instanceof ShulkerBoxBlockEntity)) {
                        Containers.dropContents(level, at, inv);
                    }
                    // Drop lookup uses the zone-center-offset position, but every stack lands at
                    // the cart center; drops++ still advances past the cap, so extra drops are
                    // just discarded.
                    for (ItemStack drop : Block.getDrops(state, level, c.offset(x, y, z), be)) {
                        if (drops++ < MAX_DROPS) {
                            Block.popResource(level, at, drop);
                        }
                    }
                }
    }
}
