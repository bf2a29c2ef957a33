/*
 * Handles the server side of placing, removing, tuning and opening the menu of powered track
 * sections stored on anchor block entities. register binds seven client-to-server payload records
 * to handlers, and each handler defers its work through ctx.enqueueWork, resolves the owning
 * anchor, checks edit rights and only then changes state. Most payloads address a record by owner
 * position plus a long id, where NODE_MODE picks the anchor's own effector in Remove and
 * SetStrength. Commit works differently: it derives the owner from the start end, consumes a held
 * powered track item and resolves a graph path between the two ends. Remove refunds items, and
 * Open snapshots a section into a menu target for the client.
 */
package dev.samp.sampcoasters.track.effector.section;

import com.zurrtum.create.foundation.gui.menu.MenuBase;
import com.zurrtum.create.foundation.gui.menu.MenuProvider;

import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftEndRef;
import dev.samp.sampcoasters.track.chainlift.ChainLiftPlacementSounds;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpan;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphLookup;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSetup;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * All server-authoritative powered-section mutations. Owners are
 * {@link CoasterAnchorpointBlockEntity}s, records are addressed by the {@code id} payload
 * field, and the {@link PoweredSectionMenu} is opened via {@link Open}. Edit authority goes
 * through {@link #canEdit} on every payload.
 *
 * <p>id {@code Long.MIN_VALUE} denotes the anchor's built-in effector.
 */
public final class PoweredSectionPayloads {
    /**
     * The limit is 96 blocks, stored squared (9216) so it can be compared with distanceToSqr
     * without a square root; only the non-ServerPlayer branch of canEdit reads it.
     */
    private static final double MAX_EDIT_DISTANCE_SQ = 96.0 * 96.0;
    /**
     * Sentinel id for the anchor's built-in effector; handleRemove and handleSetStrength test for
     * it explicitly, while the other handlers pass any id straight to poweredSectionIndex or
     * poweredSection.
     */
    public static final long NODE_MODE = Long.MIN_VALUE;

    private PoweredSectionPayloads() {
    }

    /**
     * Each payload needs its TYPE, STREAM_CODEC and handler wired here; a payload record that is
     * not registered is never handled on the server.
     */
    public static void register(PacketSetup reg) {
        reg.playToServer(Commit.TYPE, Commit.STREAM_CODEC, PoweredSectionPayloads::handleCommit);
        reg.playToServer(Remove.TYPE, Remove.STREAM_CODEC, PoweredSectionPayloads::handleRemove);
        reg.playToServer(SetStrength.TYPE, SetStrength.STREAM_CODEC, PoweredSectionPayloads::handleSetStrength);
        reg.playToServer(Configure.TYPE, Configure.STREAM_CODEC, PoweredSectionPayloads::handleConfigure);
        reg.playToServer(SetSplash.TYPE, SetSplash.STREAM_CODEC, PoweredSectionPayloads::handleSetSplash);
        reg.playToServer(SetFlags.TYPE, SetFlags.STREAM_CODEC, PoweredSectionPayloads::handleSetFlags);
        reg.playToServer(Open.TYPE, Open.STREAM_CODEC, PoweredSectionPayloads::handleOpen);
    }

    // the owner anchor is resolved server-side from the start end.
    public record Commit(ChainLiftEndRef start, ChainLiftEndRef end) implements CustomPacketPayload {
        /**
         * The wire order is start then end, as listed in the composite codec below; changing that
         * order changes the packet format on both sides.
         */
        public static final Type<Commit> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "powered_section_commit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Commit> STREAM_CODEC =
            StreamCodec.composite(ChainLiftEndRef.STREAM_CODEC, Commit::start, ChainLiftEndRef.STREAM_CODEC, Commit::end, Commit::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The id is either NODE_MODE to clear the anchor effector or the id of a section stored on the
     * anchor at owner.
     */
    public record Remove(BlockPos owner, long id) implements CustomPacketPayload {
        public static final Type<Remove> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "powered_section_remove"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Remove> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, Remove::owner, ByteBufCodecs.VAR_LONG, Remove::id, Remove::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The value is clamped to 0..100 by the server handler, so the client may send any int.
     */
    public record SetStrength(BlockPos owner, long id, int value) implements CustomPacketPayload {
        public static final Type<SetStrength> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "powered_section_strength"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetStrength> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, SetStrength::owner, ByteBufCodecs.VAR_LONG, SetStrength::id,
                ByteBufCodecs.VAR_INT, SetStrength::value, SetStrength::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Dispatch config for station and brake sections. */
    public record Configure(BlockPos owner, long id, int dispatch, int dwellSeconds) implements CustomPacketPayload {
        /**
         * The dispatch and dwellSeconds fields are applied only to STATION and BRAKE sections; the
         * handler drops the packet for other modes.
         */
        public static final Type<Configure> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "powered_section_configure"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Configure> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, Configure::owner, ByteBufCodecs.VAR_LONG, Configure::id,
                ByteBufCodecs.VAR_INT, Configure::dispatch, ByteBufCodecs.VAR_INT, Configure::dwellSeconds, Configure::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The value is handed to the settings unchanged and is only accepted for sections in SPLASH
     * mode.
     */
    public record SetSplash(BlockPos owner, long id, int value) implements CustomPacketPayload {
        public static final Type<SetSplash> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "powered_section_splash"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetSplash> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, SetSplash::owner, ByteBufCodecs.VAR_LONG, SetSplash::id,
                ByteBufCodecs.VAR_INT, SetSplash::value, SetSplash::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The flags int replaces the section's flag settings as a whole through withFlags, and this
     * works for a section of any mode.
     */
    public record SetFlags(BlockPos owner, long id, int flags) implements CustomPacketPayload {
        public static final Type<SetFlags> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "powered_section_flags"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetFlags> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, SetFlags::owner, ByteBufCodecs.VAR_LONG, SetFlags::id,
                ByteBufCodecs.VAR_INT, SetFlags::flags, SetFlags::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Request to open the menu of a placed powered section (edit checks in the server half). */
    public record Open(BlockPos owner, long id) implements CustomPacketPayload {
        /**
         * Only the owner position and id travel in this packet; the section data shown in the menu
         * is read on the server when the packet is handled.
         */
        public static final Type<Open> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "powered_section_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, Open::owner, ByteBufCodecs.VAR_LONG, Open::id, Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A ServerPlayer must not be riding and must pass ServerGuard.canEdit. Any other Player must
     * be non-null, allowed to build, not a spectator, not riding, and within 96 blocks of the
     * block centre (+0.5 on each axis). For example, a player 100 blocks away gives 10000 > 9216,
     * so the check fails.
     */
    public static boolean canEdit(Player player, BlockPos owner) {
        if (player instanceof ServerPlayer sp) {
            return !sp.isPassenger() && ServerGuard.canEdit(sp, owner);
        }
        return player != null && player.mayBuild() && !player.isSpectator() && !player.isPassenger()
            && player.distanceToSqr(owner.getX() + 0.5, owner.getY() + 0.5, owner.getZ() + 0.5) <= MAX_EDIT_DISTANCE_SQ;
    }

    /**
     * Returns null if the sender is not a ServerPlayer in a ServerLevel, if the edit is refused,
     * or if the block entity at owner is missing or not an anchor. Permission is checked before
     * the world lookup.
     */
    private static @Nullable CoasterAnchorpointBlockEntity editableOwner(PacketContext ctx, BlockPos owner) {
        if (ctx.player() instanceof ServerPlayer player
            && player.level() instanceof ServerLevel level
            && canEdit(player, owner)) {
            return level.getBlockEntity(owner) instanceof CoasterAnchorpointBlockEntity anchor ? anchor : null;
        }
        return null;
    }

    /**
     * Picks the world position that stands for an end reference: the anchor itself for ANCHOR
     * ends, otherwise the edge's from position. It is used only for the loaded-near checks in
     * handleCommit.
     */
    private static BlockPos refPos(ChainLiftEndRef ref) {
        return ref.kind() == ChainLiftEndRef.Kind.ANCHOR ? ref.endAnchor() : ref.edgeFrom();
    }

    /**
     * The main hand wins when both hands hold a powered track item; null means neither hand does,
     * and the commit is then ignored.
     */
    private static InteractionHand heldHand(ServerPlayer player) {
        if (PoweredTrackItem.modeOf(player.getMainHandItem()) != null) {
            return InteractionHand.MAIN_HAND;
        }
        return PoweredTrackItem.modeOf(player.getOffhandItem()) != null ? InteractionHand.OFF_HAND : null;
    }

    // ---- Commit: consume one held track item, resolve the chosen path, add the section ----

    private static void handleCommit(Commit payload, PacketContext ctx) {
        // Everything, including reading the player's hand, runs inside the queued task so that it
        // sees the state of the world on the server thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            InteractionHand hand = heldHand(player);
            if (hand == null) {
                return;
            }
            ItemStack stack = player.getItemInHand(hand);
            AnchorMode mode = PoweredTrackItem.modeOf(stack);
            // Both ends must pass ServerGuard.isLoadedNear before the owner or path is looked up
            // at those positions.
            if (!ServerGuard.isLoadedNear(player, refPos(payload.start()))
                || !ServerGuard.isLoadedNear(player, refPos(payload.end()))) {
                return;
            }
            // The owner comes from the start reference, not from a client-sent position, and edit
            // rights are checked against that derived anchor's position.
            CoasterAnchorpointBlockEntity owner = PoweredSectionPaths.owner(level, payload.start());
            if (mode == null || owner == null || !canEdit(player, owner.getBlockPos())) {
                return;
            }

            CoasterPathGraphSpans.SpanPath path = PoweredSectionPaths.resolve(level,
                CoasterPathGraphLookup.get(level), payload.start(), payload.end(), 0.0);
            // A null or empty path means the ends are not joined; the player gets the
            // not_connected message and no item is used.
            if (path == null || path.segments().isEmpty()) {
                PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.section.not_connected"), true);
                return;
            }
            // Sections longer than 256 blocks are refused with a too_long message that carries the
            // limit; for example, a 300-block path is rejected.
            if (path.totalLength() > 256.0) {
                PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.section.too_long", 256), true);
                return;
            }
            // Paths shorter than 0.5 are dropped with no message and no item used.
            if (path.totalLength() < 0.5) {
                return;
            }

            // A new section gets a fresh id, full strength (100), the segments copied from the
            // resolved path, its total length and default settings.
            owner.addPoweredSection(new PoweredSection(
                PoweredSection.newId(), mode, 100, payload.start(), payload.end(),
                ChainLiftSpan.segmentsFromPath(path), path.totalLength(), SectionSettings.DEFAULT));

            // The item is used only after the section has been added, and never in instabuild
            // (creative) mode.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            SampAdvancements.award(player, "section_placed", mode.name());

            // The place sound plays at the path start. The mode's voice, if it has one, plays
            // there too, and again more quietly and a little higher at the span end when that end
            // position can be found.
            Vec3 startPos = CoasterPathGraphSpans.samplePositionAtArcLength(level, path, 0.0, 0.0);
            Vec3 endPos = ChainLiftPlacementSounds.spanEndWorldPos(level, path);
            level.playSound(null, startPos.x, startPos.y, startPos.z,
                SampCoastersSoundEvents.SECTION_PLACE.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
            SoundEvent voice = SampCoastersSoundEvents.modeVoice(mode);
            if (voice != null) {
                level.playSound(null, startPos.x, startPos.y, startPos.z, voice, SoundSource.BLOCKS, 0.8f, 1.0f);
                if (endPos != null) {
                    level.playSound(null, endPos.x, endPos.y, endPos.z, voice, SoundSource.BLOCKS, 0.6f, 1.1f);
                }
            }
        });
    }

    // ---- Remove: take the anchor effector or a section and refund it to the player's inventory ----

    private static void handleRemove(Remove payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            CoasterAnchorpointBlockEntity owner = editableOwner(ctx, payload.owner());
            if (owner == null || !(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            AnchorMode removed;
            // Effector branch: nothing happens if the effector is not active; otherwise it is
            // reset to NONE at 100 percent and its mode is kept for the refund below.
            if (payload.id() == NODE_MODE) {
                removed = owner.effectorMode();
                if (!removed.isActive()) {
                    return;
                }
                owner.setEffector(AnchorMode.NONE, 100);
            } else {
                // A negative index means no section has this id, so the packet is ignored without
                // any refund or sound.
                int idx = owner.poweredSectionIndex(payload.id());
                if (idx < 0) {
                    return;
                }
                PoweredSection gone = owner.removePoweredSection(idx);
                removed = gone.mode();
                // Items recorded as paid in the section's settings are returned even in creative
                // mode, unlike the track item refund below.
                for (ItemStack paid : gone.settings().paidItems()) {
                    McCompat.giveBack(player, paid);
                }
            }
            if (!player.getAbilities().instabuild) {
                // refund the track item for the removed mode.
                McCompat.giveBack(player, PoweredTrackItem.stackFor(removed));
            }
            owner.getLevel().playSound(null, payload.owner(),
                SampCoastersSoundEvents.SECTION_REMOVE.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
        });
    }

    private static void handleSetStrength(SetStrength payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            CoasterAnchorpointBlockEntity owner = editableOwner(ctx, payload.owner());
            if (owner == null) {
                return;
            }
            // Clamps the value to 0..100; for example, 150 becomes 100 and -5 becomes 0.
            int v = Math.max(0, Math.min(100, payload.value()));
            if (payload.id() == NODE_MODE) {
                // An inactive effector or an unchanged value ends the work early, so repeated
                // identical packets make no change and play no sound.
                if (!owner.effectorMode().isActive() || owner.effectorPercent() == v) {
                    return;
                }
                owner.setEffectorPercent(v);
            } else {
                int idx = owner.poweredSectionIndex(payload.id());
                if (idx < 0 || owner.poweredSections().get(idx).percent() == v) {
                    return;
                }
                owner.setPoweredSection(idx, owner.poweredSections().get(idx).withPercent(v));
            }
            // The pitch rises with strength as 0.8 + v/200: v = 0 gives 0.8, and v = 100 gives
            // 1.3.
            owner.getLevel().playSound(null, payload.owner(),
                SampCoastersSoundEvents.SECTION_ADJUST.get(), SoundSource.BLOCKS, 0.6f, 0.8f + v / 200.0f);
        });
    }

    private static void handleConfigure(Configure payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            CoasterAnchorpointBlockEntity owner = editableOwner(ctx, payload.owner());
            if (owner == null) {
                return;
            }
            int idx = owner.poweredSectionIndex(payload.id());
            if (idx < 0) {
                return;
            }
            PoweredSection s = owner.poweredSections().get(idx);
            // Other modes have no dispatch settings, so a Configure packet for them is silently
            // ignored.
            if (s.mode() != AnchorMode.STATION && s.mode() != AnchorMode.BRAKE) {
                return;
            }
            // brake dwell is capped at 20 seconds.
            int dwell = s.mode() == AnchorMode.BRAKE
                ? Math.min(payload.dwellSeconds(), 20)
                : payload.dwellSeconds();
            // For example, a BRAKE section sent 45 seconds stores 20, while a STATION section
            // stores 45. Dispatch is passed to withDispatch as received.
            owner.setPoweredSection(idx, s.withSettings(
                s.settings().withDispatch(payload.dispatch(), dwell)));
        });
    }

    private static void handleSetSplash(SetSplash payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            CoasterAnchorpointBlockEntity owner = editableOwner(ctx, payload.owner());
            if (owner == null) {
                return;
            }
            int idx = owner.poweredSectionIndex(payload.id());
            // Splash settings are accepted only for sections in SPLASH mode.
            if (idx < 0 || owner.poweredSections().get(idx).mode() != AnchorMode.SPLASH) {
                return;
            }
            PoweredSection s = owner.poweredSections().get(idx);
            owner.setPoweredSection(idx, s.withSettings(s.settings().withSplash(payload.value())));
        });
    }

    private static void handleSetFlags(SetFlags payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            CoasterAnchorpointBlockEntity owner = editableOwner(ctx, payload.owner());
            if (owner == null) {
                return;
            }
            int idx = owner.poweredSectionIndex(payload.id());
            if (idx < 0) {
                return;
            }
            PoweredSection s = owner.poweredSections().get(idx);
            // There is no mode check here, unlike Configure and SetSplash.
            owner.setPoweredSection(idx, s.withSettings(s.settings().withFlags(payload.flags())));
        });
    }

    // ---- Open: authoritative checks, then open the shared powered-section menu ----

    private static void handleOpen(Open payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            CoasterAnchorpointBlockEntity owner = editableOwner(ctx, payload.owner());
            if (owner == null || !(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            // A lookup that finds no section ends the request without opening anything.
            PoweredSection s = owner.poweredSection(payload.id());
            if (s == null) {
                return;
            }
            // The target is a snapshot taken when the menu opens; immutable() copies the position
            // so it cannot change if the payload's BlockPos is mutable.
            PoweredSectionMenu.Target target = new PoweredSectionMenu.Target(
                payload.owner().immutable(), s.id(), s.mode(), s.percent(), s.length(), s.settings());
            // The screen title is the hover name of the track item for the section's mode.
            Component title = PoweredTrackItem.stackFor(s.mode()).getHoverName();
            MenuProvider.openHandledScreen(player, new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return title;
                }

                @Override
                public MenuBase<?> createMenu(int id, Inventory inv, net.minecraft.world.entity.player.Player p, RegistryFriendlyByteBuf extra) {
                    // The same target is written to the extra buffer and also passed directly to
                    // the server-side menu, so both come from one snapshot.
                    target.write(extra);
                    return new PoweredSectionMenu(id, inv, target);
                }
            });
        });
    }

    /**
     * Lower-cases the enum name with Locale.ROOT so the result does not depend on the default
     * locale; for example, BRAKE becomes "brake".
     */
    public static String key(AnchorMode mode) {
        return mode.name().toLowerCase(Locale.ROOT);
    }
}
