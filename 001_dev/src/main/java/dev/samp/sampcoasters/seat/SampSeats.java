package dev.samp.sampcoasters.seat;

import com.zurrtum.create.content.contraptions.actors.seat.SeatBlock;
import com.zurrtum.create.content.contraptions.actors.seat.SeatEntity;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkConstraint;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.wiring.registry.Registered;
import dev.samp.sampcoasters.wiring.registry.RegisteredBlock;
import dev.samp.sampcoasters.wiring.registry.RegisteredItem;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Coaster seat restraints: the seat blocks found on each cart, a lock state shared by each coupled train,
 * and restraint frames stepped over several ticks.
 */
public final class SampSeats {

    private SampSeats() {
    }

    /**
     * The lap-bar seat.
     */
    public static final RegisteredBlock<CoasterSeatBlock> LAP_BAR_SEAT = SampCoastersBlocks.BLOCKS.registerBlock(
            "lap_bar_seat",
            p -> new CoasterSeatBlock(p, CoasterSeatBlock.Kind.LAP_BAR),
            CoasterSeatBlock.defaultProperties()
    );

    /**
     * The over-the-shoulder harness seat.
     */
    public static final RegisteredBlock<CoasterSeatBlock> HARNESS_SEAT = SampCoastersBlocks.BLOCKS.registerBlock(
            "harness_seat",
            p -> new CoasterSeatBlock(p, CoasterSeatBlock.Kind.HARNESS),
            CoasterSeatBlock.defaultProperties()
    );

    /**
     * Block item of {@link #LAP_BAR_SEAT}.
     */
    public static final RegisteredItem<BlockItem> LAP_BAR_SEAT_ITEM = SampCoasters.ITEMS.registerSimpleBlockItem(
            "lap_bar_seat",
            LAP_BAR_SEAT,
            new Item.Properties().stacksTo(64)
    );

    /**
     * Block item of {@link #HARNESS_SEAT}.
     */
    public static final RegisteredItem<BlockItem> HARNESS_SEAT_ITEM = SampCoasters.ITEMS.registerSimpleBlockItem(
            "harness_seat",
            HARNESS_SEAT,
            new Item.Properties().stacksTo(64)
    );

    /**
     * Played as a closing restraint reaches frame 2 or 4.
     */
    public static final Registered<SoundEvent, SoundEvent> RESTRAINT_CLICK =
            sound("seat.restraint_click");

    /**
     * Played when a restraint reaches the fully locked frame.
     */
    public static final Registered<SoundEvent, SoundEvent> RESTRAINT_LOCK =
            sound("seat.restraint_lock");

    /**
     * Played at each cart with seats when a train's restraints release.
     */
    public static final Registered<SoundEvent, SoundEvent> RESTRAINT_RELEASE =
            sound("seat.restraint_release");

    /**
     * Played when a restraint opens from frame 4.
     */
    public static final Registered<SoundEvent, SoundEvent> RESTRAINT_LIFT =
            sound("seat.restraint_lift");

    /**
     * Played when a held rider tries to get out, or when a locked restraint is pushed by hand.
     */
    public static final Registered<SoundEvent, SoundEvent> RESTRAINT_RATTLE =
            sound("seat.restraint_rattle");

    /**
     * Cart speed at or above which a train's restraints lock.
     */
    static final double MOVING = 1.0;

    /**
     * Cart speed below which the train counts as standing.
     */
    static final double STILL = 0.1;

    /**
     * Standing ticks before the restraints release in a station.
     */
    static final int RELEASE_IN_STATION = 20;

    /** Multiplier on the stall time before the restraints release in a brake section. */
    static final int BRAKE_HOLD_FACTOR = 6;

    /**
     * Ticks between restraint frames.
     */
    static final int FRAME_TICKS = 2;

    /**
     * Pause after a closing restraint reaches frame 4.
     */
    static final int LOCK_PAUSE = 3;

    /**
     * Pause after a restraint leaves the locked frame.
     */
    static final int VENT_PAUSE = 8;

    /**
     * How long a dispatch request or departure is remembered, in ticks.
     */
    static final int DISPATCH_MEMORY = 60;

    /**
     * locked records whether the restraint showed frame 5 that tick. sameSeat ignores it, so a bar
     * that moved under the same rider still counts as the same seat.
     */
    private record SeatRef(ResourceKey<Level> dimension, BlockPos pos, boolean locked) {
        boolean sameSeat(@Nullable SeatRef other) {
            return other != null && dimension.equals(other.dimension) && pos.equals(other.pos);
        }
    }

    /**
     * The seat blocks found on one cart, when to scan for them again, and when the cart was last seen.
     */
    private static final class CartSeats {
        List<BlockPos> seats = List.of();
        /**
         * rescanAt and seen use the server tick count, while the section maps use level game time;
         * the two clocks must not be compared.
         */
        long rescanAt;
        long seen;
    }

    /**
     * Restraint state shared by the carts of one coupled train.
     */
    private static final class Train {
        /**
         * still counts consecutive standing ticks; seen is the server tick of the last update and
         * is used for pruning.
         */
        boolean locked;
        int still;
        long seen;
    }

    /**
     * A pending frame change: where the bar is headed, and when it may take the next step.
     */
    private static final class Motion {
        /**
         * Target frame, from 0 (open) to 5 (fully locked).
         */
        int target;
        /**
         * Server tick count at which the next step may run. stepSeats compares it with
         * getTickCount, so callers must pass that clock.
         */
        long next;

        Motion(int target, long next) {
            this.target = target;
            this.next = next;
        }
    }

    /**
     * Game time a cart was last noted in a station section.
     */
    private static final Map<UUID, Long> STATION_SEEN = new ConcurrentHashMap<>();

    /**
     * Game time a cart was last noted in a brake section.
     */
    private static final Map<UUID, Long> BRAKE_SEEN = new ConcurrentHashMap<>();

    /**
     * Game time a cart was last noted in a section that holds the restraints.
     */
    private static final Map<UUID, Long> HELD = new ConcurrentHashMap<>();

    /**
     * Game time a dispatch was last requested for each cart.
     */
    private static final Map<UUID, Long> DISPATCH_ASKED = new ConcurrentHashMap<>();

    /**
     * Game time each cart was last let through a dispatch.
     */
    private static final Map<UUID, Long> DISPATCHED = new ConcurrentHashMap<>();

    /**
     * Whether each cart's train is locked with every restraint at the lock frame.
     */
    private static final Map<UUID, Boolean> READY = new ConcurrentHashMap<>();

    /**
     * The seat blocks each car carries.
     */
    private static final Map<UUID, CartSeats> CARTS = new HashMap<>();

    /**
     * The trains, keyed by the lowest cart id among their members.
     */
    private static final Map<UUID, Train> TRAINS = new HashMap<>();

    /**
     * Which train each car rides in, last seen.
     */
    private static final Map<UUID, UUID> TRAIN_OF_CART = new HashMap<>();

    /**
     * Pending frame changes, per dimension.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Motion>> MOVING_SEATS = new HashMap<>();

    /**
     * Which coaster seat each player sat in last tick.
     */
    private static final Map<UUID, SeatRef> SEATED = new HashMap<>();
    /**
     * Game time of each player's last remain-seated hint. It is wiped every 200 ticks, which may
     * cut one wait short.
     */
    private static final Map<UUID, Long> LAST_RATTLE = new HashMap<>();

    /**
     * Registers the tick handlers and the interaction guards for held riders.
     */
    public static void init() {
        // holdRiders runs at the start of each server tick and the seat logic runs at its end.
        ServerTickEvents.START_SERVER_TICK.register(SampSeats::holdRiders);
        ServerTickEvents.END_SERVER_TICK.register(SampSeats::tick);
        // Static maps outlive a stopped server in the same process, so they are emptied here.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());

        // A held rider cannot use seat blocks.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Any Create seat block is refused, not only coaster seats, so a held rider cannot
            // switch into another seat.
            if (player instanceof ServerPlayer sp && isHeldByRestraint(sp) && level.getBlockState(hit.getBlockPos())
                    .getBlock()
                instanceof SeatBlock) {
                remainSeated(sp);
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });

        // A held rider cannot interact with entities.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
            player instanceof ServerPlayer sp && isHeldByRestraint(sp) ? InteractionResult.FAIL : InteractionResult.PASS);

        // Ender pearls and chorus fruit would teleport a held rider out of the seat.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            var stack = player.getItemInHand(hand);
            if ((stack.is(Items.ENDER_PEARL) || stack.is(Items.CHORUS_FRUIT))
                && player instanceof ServerPlayer sp
                && isHeldByRestraint(sp)) {
                remainSeated(sp);
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
    }

    private static void clear() {
        // Drops all state when the server stops.
        STATION_SEEN.clear();
        BRAKE_SEEN.clear();
        HELD.clear();
        DISPATCH_ASKED.clear();
        DISPATCHED.clear();
        READY.clear();
        CARTS.clear();
        TRAINS.clear();
        TRAIN_OF_CART.clear();
        MOVING_SEATS.clear();
        SEATED.clear();
        LAST_RATTLE.clear();
    }

    /**
     * Records that the cart is in a station or brake section.
     */
    public static void noteSection(ServerPod cart, @Nullable AnchorMode mode) {
        if (mode == AnchorMode.STATION) {
            STATION_SEEN.put(cart.id(), cart.getLevel().getGameTime());
        } else if (mode == AnchorMode.BRAKE) {
            BRAKE_SEEN.put(cart.id(), cart.getLevel().getGameTime());
        }
    }

    /**
     * Records that the cart is in a section that holds the restraints, whatever the speed.
     */
    public static void noteHeld(ServerPod cart) {
        HELD.put(cart.id(), cart.getLevel().getGameTime());
    }

    /**
     * Decides whether a dispatch may go through for the cart. A request is remembered for
     * {@link #DISPATCH_MEMORY} ticks; it passes unless the cart's train is known not to be ready.
     *
     * @param dispatch whether a dispatch is requested now
     * @return whether the car may leave its section
     */
    public static boolean gateDispatch(ServerPod cart, boolean dispatch) {
        var id = cart.id();
        long now = cart.getLevel().getGameTime();
        if (dispatch) {
            DISPATCH_ASKED.put(id, now);
        } else if (!recent(DISPATCH_ASKED, id, now, DISPATCH_MEMORY)) {
            return false;
        }
        Boolean ready = READY.get(id);
        if (ready != null) {
            // A not-ready answer keeps the request. runTrains reads it as a dispatch and locks the
            // train, so once every seat reaches the lock frame READY turns true and a later call
            // within the memory window passes.
            if (!ready) {
                return false;
            }
            // Leaving: the departure is remembered so the train stays locked while it pulls away.
            DISPATCH_ASKED.remove(id);
            DISPATCHED.put(id, now);
            return true;
        }
        // No readiness known for this cart yet: let it go rather than hold it forever.
        DISPATCH_ASKED.remove(id);
        return true;
    }

    /**
     * Whether the player sits in a coaster seat whose restraint is fully locked.
     */
    public static boolean isHeldByRestraint(ServerPlayer player) {
        if (player.getVehicle() instanceof SeatEntity seat) {
            BlockState state = seat.level().getBlockState(seat.blockPosition());
            // Only frame 5 holds a rider; frame 4 is closed but does not count as held.
            return state.getBlock() instanceof CoasterSeatBlock && state.getValue(CoasterSeatBlock.RESTRAINT) == CoasterSeatBlock.LOCKED;
        }
        return false;
    }

    /**
     * Cancels sneaking for held riders so they cannot dismount.
     */
    private static void holdRiders(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isShiftKeyDown() && isHeldByRestraint(player)) {
                // Clearing the sneak flag is what keeps the rider seated. The hint after it is
                // rate-limited.
                player.setShiftKeyDown(false);
                remainSeated(player);
            }
        }
    }

    /**
     * Shows the "remain seated" hint, rattles the restraint and awards the advancement.
     * Rate-limited per player.
     */
    private static void remainSeated(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = LAST_RATTLE.get(player.getUUID());
        // Hints are at least 30 ticks of game time apart. A last time later than now, as after the
        // time is set back, does not block the hint.
        if (last != null && now - last >= 0 && now - last < 30) {
            return;
        }
        LAST_RATTLE.put(player.getUUID(), now);
        PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.seat.remain_seated"), true);
        if (player.getVehicle() instanceof SeatEntity seat && seat.level() instanceof ServerLevel level) {
            play(level, seat.blockPosition(), RESTRAINT_RATTLE.get());
        }
        SampAdvancements.award(player, "remain_seated");
    }

    /**
     * Boarding needs the restraint open (frame 1 or below) and the train unlocked.
     */
    static boolean canBoard(ServerLevel level, BlockPos pos, BlockState state, Player player) {
        if (player instanceof ServerPlayer sp && isHeldByRestraint(sp)) {
            // A held rider cannot switch seats.
            remainSeated(sp);
            return false;
        }
        // Boarding is allowed only at frame 0 or 1 and while the seat's train is not locked.
        if (state.getValue(CoasterSeatBlock.RESTRAINT) > CoasterSeatBlock.BOARDABLE || trainLocked(level, pos)) {
            PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.seat.restraint_down"), true);
            return false;
        }
        return true;
    }

    /**
     * Raises or lowers the restraint by hand; refused with a rattle while the restraint is fully locked or
     * its train is locked.
     */
    static void toggleByHand(ServerLevel level, BlockPos pos, BlockState state, Player player) {
        int frame = state.getValue(CoasterSeatBlock.RESTRAINT);
        // A hand toggle is also refused on a locked train when this bar is below 5, so riders
        // cannot open a bar the train holds down.
        if (frame == CoasterSeatBlock.LOCKED || trainLocked(level, pos)) {
            PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.seat.restraint_locked"), true);
            play(level, pos, RESTRAINT_RATTLE.get());
            return;
        }
        Motion moving = motion(level, pos);
        // A movement under way is reversed; otherwise a closed restraint opens and an open one closes.
        int target = moving != null ? moving.target == CoasterSeatBlock.OPEN ? CoasterSeatBlock.CLOSED : CoasterSeatBlock.OPEN : frame >= 2 ? CoasterSeatBlock.OPEN : CoasterSeatBlock.CLOSED;
        moveTo(level, pos, target, level.getServer().getTickCount());
    }

    /**
     * Makes the cart the new seat was placed on scan for seats again.
     */
    static void seatPlaced(ServerLevel level, BlockPos pos) {
        // An unknown cart needs nothing here: its first seatsOn call scans at once, because
        // rescanAt starts at 0.
        var sub = Pods.at(level, pos);
        if (sub != null) {
            var seats = CARTS.get(sub.id());
            if (seats != null) {
                seats.rescanAt = 0;
            }
        }
    }

    private static void tick(MinecraftServer server) {
        long tick = server.getTickCount();
        afterRiders(server, tick);
        for (ServerLevel level : server.getAllLevels()) {
            runTrains(level, tick);
            stepSeats(level, tick);
        }
        // Now and then, drop the state of carts and trains not seen for a while.
        if (tick % 200L == 0) {
            CARTS.values().removeIf(c -> tick - c.seen > 200);
            TRAINS.values().removeIf(t -> tick - t.seen > 200);
            TRAIN_OF_CART.values().retainAll(TRAINS.keySet());
            READY.keySet().retainAll(CARTS.keySet());
            STATION_SEEN.keySet().retainAll(CARTS.keySet());
            BRAKE_SEEN.keySet().retainAll(CARTS.keySet());
            HELD.keySet().retainAll(CARTS.keySet());
            DISPATCH_ASKED.keySet().retainAll(CARTS.keySet());
            DISPATCHED.keySet().retainAll(CARTS.keySet());
            LAST_RATTLE.clear();
        }
    }

    private static void afterRiders(MinecraftServer server, long tick) {
        // Compares who sits where with last tick: riders that left a locked seat are put back, and
        // half-closed restraints left empty open again.
        Map<UUID, SeatRef> now = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getVehicle() instanceof SeatEntity seat) {
                BlockState state = seat.level().getBlockState(seat.blockPosition());
                if (state.getBlock() instanceof CoasterSeatBlock) {
                    now.put(player.getUUID(), new SeatRef(
                            seat.level().dimension(),
                            seat.blockPosition().immutable(),
                            state.getValue(CoasterSeatBlock.RESTRAINT) == CoasterSeatBlock.LOCKED
                    ));
                }
            }
        }
        for (var e : SEATED.entrySet()) {
            SeatRef was = e.getValue();
            SeatRef is = now.get(e.getKey());
            if (was.sameSeat(is)) {
                continue;
            }
            ServerLevel level = server.getLevel(was.dimension());
            if (level == null || !loaded(level, was.pos())) {
                continue;
            }
            BlockState state = level.getBlockState(was.pos());
            if (!(state.getBlock() instanceof CoasterSeatBlock)) {
                continue;
            }
            int frame = state.getValue(CoasterSeatBlock.RESTRAINT);
            // A rider is put back only if the seat showed frame 5 last tick, still shows it, and
            // the rider now sits in no coaster seat; a move to another coaster seat is not undone.
            // Writing the old ref into now keeps that seat tracked next tick.
            if (was.locked() && frame == CoasterSeatBlock.LOCKED && is == null
                && putBack(level, was.pos(), server.getPlayerList().getPlayer(e.getKey()))) {
                // The rider got out of a locked seat and was put back into it.
                now.put(e.getKey(), was);
            } else if (frame == CoasterSeatBlock.CLOSED && !trainLocked(level, was.pos()) && level.getEntitiesOfClass(SeatEntity.class, new AABB(was.pos())).stream().noneMatch(SeatEntity::isVehicle)) {
                // The last rider left a half-closed restraint on an unlocked train: open it.
                moveTo(level, was.pos(), CoasterSeatBlock.OPEN, tick + 4);
            }
        }
        // SEATED is replaced only after the whole comparison, because the loop reads last tick's
        // entries.
        SEATED.clear();
        SEATED.putAll(now);
    }

    /**
     * Puts a player back into a free seat entity at the seat, if they are alive, not riding, in the same
     * level and within four blocks of the seat.
     *
     * @return whether the rider took their seat again
     */
    private static boolean putBack(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isPassenger() || player.level() != level) {
            return false;
        }
        // The seat may lie in zone space, so it is mapped to world coordinates before the distance
        // to the player is measured.
        Vec3 seatAt = PodWorld.toWorld(level, Vec3.atBottomCenterOf(pos));
        // 16 is four blocks, squared.
        if (player.position().distanceToSqr(seatAt) > 16) {
            return false;
        }
        // Any free seat entity inside the seat block's one-block box is used.
        for (SeatEntity seat : level.getEntitiesOfClass(SeatEntity.class, new AABB(pos))) {
            if (!seat.isRemoved() && seat.getPassengers().isEmpty()) {
                player.startRiding(seat, true, true);
                remainSeated(player);
                return true;
            }
        }
        return false;
    }

    private static void runTrains(ServerLevel level, long tick) {
        // Groups the cart pods into trains by their links and updates each train's restraint lock.
        ServerPods container = Pods.in(level);
        if (container == null) {
            return;
        }
        long now = level.getGameTime();
        Set<UUID> done = new HashSet<>();
        // The loop runs over a copy of the pod list. done ensures each train is handled once, from
        // whichever member comes first.
        for (ServerPod cart : new ArrayList<>(container.all())) {
            if (cart.isRemoved() || done.contains(cart.id()) || !CoasterCartResolve.isCartPod(cart)) {
                continue;
            }
            Set<ServerPod> members = new LinkedHashSet<>();
            members.add(cart);
            CoasterCartTrainLinkConstraint.augmentLoadingDependencyChain(members);
            // The key becomes the lowest id among non-removed members, so a train gets the same
            // key whichever cart the loop starts from.
            UUID key = cart.id();
            List<BlockPos> seats = new ArrayList<>();
            List<ServerPod> withSeats = new ArrayList<>();
            double speed = 0;
            boolean station = false;
            boolean brake = false;
            boolean held = false;
            boolean dispatch = false;
            for (ServerPod member : members) {
                if (member.isRemoved()) {
                    continue;
                }
                var id = member.id();
                done.add(id);
                if (id.compareTo(key) < 0) {
                    key = id;
                }
                List<BlockPos> own = seatsOn(level, member, tick);
                if (!own.isEmpty()) {
                    seats.addAll(own);
                    withSeats.add(member);
                }
                // The train's speed is that of its fastest member.
                speed = Math.max(speed, member.measuredVelocity().length());
                // A section note counts for 5 ticks of game time, so a cart must be noted again
                // within that window to stay in a station, brake or held section.
                station |= recent(STATION_SEEN, id, now, 5);
                brake |= recent(BRAKE_SEEN, id, now, 5);
                held |= recent(HELD, id, now, 5);
                dispatch |= recent(DISPATCH_ASKED, id, now, DISPATCH_MEMORY) || recent(DISPATCHED, id, now, DISPATCH_MEMORY);
            }
            if (seats.isEmpty()) {
                // No seats on this train, so no readiness to report
                for (ServerPod member : members) {
                    READY.remove(member.id());
                }
                continue;
            }
            Train train = TRAINS.get(key);
            if (train == null) {
                train = new Train();
                // A new train starts locked if any of its seats is already fully locked.
                train.locked = anyAt(level, seats, 5);
                TRAINS.put(key, train);
            }
            train.seen = tick;
            // This counts consecutive standing ticks. Moving at STILL or faster, or being held,
            // resets it to 0, so a held train never builds up release time.
            train.still = speed < STILL && !held ? train.still + 1 : 0;
            // This is read every tick, so a config change moves the bars of locked trains at the
            // next ten-tick check.
            int down = lockFrame();
            // wasLocked is read after a new train's initial lock, so a re-created train that
            // starts locked sends no release and does not open its bars.
            boolean wasLocked = train.locked;
            // Lock on dispatch, while held or while moving; release once the train has stood still long
            // enough for the section it is in.
            if (dispatch || held || speed >= MOVING) {
                train.locked = true;
            } else if (train.locked) {
                int stall = stallTicks();
                // The station check comes first, so a station always waits 20 ticks whatever the
                // config. A brake section waits six stall times and anywhere else waits one.
                // Example: 3 configured seconds give 60 ticks, or 360 in a brake section.
                long wait = station ? RELEASE_IN_STATION : brake ? stall * (long) BRAKE_HOLD_FACTOR : stall;
                if (train.still >= wait) {
                    train.locked = false;
                }
            }
            // Only a change of lock state moves every seat; otherwise seats are corrected every
            // ten ticks.
            if (train.locked != wasLocked) {
                for (BlockPos pos : seats) {
                    // Each seat starts 0 to 2 ticks late. The delay comes from the position hash,
                    // and floorMod keeps a negative hash in 0..2, so the seats of one train do not
                    // all click on the same tick.
                    moveTo(level, pos, train.locked ? down : CoasterSeatBlock.OPEN, tick + Math.floorMod(pos.hashCode(), 3));
                }
                if (!train.locked) {
                    for (ServerPod member : withSeats) {
                        playAtCart(level, member, RESTRAINT_RELEASE.get());
                    }
                }
            } else if (tick % 10 == 0) {
                // Every ten ticks, seats that are not moving are brought back in line with the train.
                for (BlockPos pos : seats) {
                    if (motion(level, pos) != null) {
                        continue;
                    }
                    int frame = frameAt(level, pos);
                    if (train.locked && frame != down) {
                        moveTo(level, pos, down, tick);
                    } else if (!train.locked && frame != CoasterSeatBlock.OPEN && frame != CoasterSeatBlock.CLOSED) {
                        // Frame 4 is left as it is on an unlocked train.
                        moveTo(level, pos, CoasterSeatBlock.OPEN, tick);
                    }
                }
            }
            // Ready only once locked with every seat at or above the lock frame.
            boolean ready = train.locked && !anyBelow(level, seats, down);
            for (ServerPod member : members) {
                var id = member.id();
                TRAIN_OF_CART.put(id, key);
                // Every member gets the same key and readiness, so gateDispatch answers alike for
                // each cart of the train.
                READY.put(id, ready);
            }
        }
    }

    private static List<BlockPos> seatsOn(ServerLevel level, ServerPod cart, long tick) {
        // A new entry has rescanAt 0 and scans at once. After that, seats are rescanned every 40
        // ticks, and seatPlaced forces an early rescan.
        CartSeats entry = CARTS.computeIfAbsent(cart.id(), id -> new CartSeats());
        entry.seen = tick;
        if (tick >= entry.rescanAt) {
            entry.seats = scan(level, cart);
            entry.rescanAt = tick + 40;
        }
        return entry.seats;
    }

    private static List<BlockPos> scan(ServerLevel level, ServerPod cart) {
        PodZone zone = cart.zone();
        BoundingBox b = zone == null ? null : zone.usedBlocks();
        if (b == null) {
            return List.of();
        }
        // The product is taken in long so a huge box cannot overflow int. Example: 16 by 16 by 16
        // is 4096, and the cap of 65536 is 64 by 32 by 32. volume <= 0 catches an inverted box.
        long volume = (long) (b.maxX() - b.minX() + 1) * (b.maxY() - b.minY() + 1) * (b.maxZ() - b.minZ() + 1);
        if (volume <= 0 || volume > 65536) {
            // A runaway used-box must not turn the rescan into a world sweep.
            CoasterDiag.log("[SEAT] skipped seat scan on " + cart.id() + " volume=" + volume);
            return List.of();
        }
        List<BlockPos> found = new ArrayList<>();
        var p = new BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    p.set(x, y, z);
                    if (level.getBlockState(p).getBlock() instanceof CoasterSeatBlock) {
                        found.add(p.immutable());
                    }
                }
            }
        }
        return found;
    }

    // ----- one seat stepping its bar -----

    private static void moveTo(ServerLevel level, BlockPos pos, int target, long start) {
        Map<BlockPos, Motion> moving = MOVING_SEATS.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        // A seat already moving keeps its next step time and only its target changes, so
        // redirecting a bar never resets its timing. The key is stored immutable because callers
        // may pass a mutable position.
        Motion m = moving.get(pos);
        if (m == null) {
            moving.put(pos.immutable(), new Motion(target, start));
        } else {
            m.target = target;
        }
    }

    private static @Nullable Motion motion(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Motion> moving = MOVING_SEATS.get(level.dimension());
        return moving == null ? null : moving.get(pos);
    }

    private static void stepSeats(ServerLevel level, long tick) {
        Map<BlockPos, Motion> moving = MOVING_SEATS.get(level.dimension());
        if (moving == null || moving.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<BlockPos, Motion>> it = moving.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Motion> e = it.next();
            Motion m = e.getValue();
            if (tick < m.next) {
                continue;
            }
            BlockPos pos = e.getKey();
            if (!loaded(level, pos)) {
                // Not loaded: the movement is dropped rather than loading the chunk.
                it.remove();
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof CoasterSeatBlock)) {
                it.remove();
                continue;
            }
            int from = state.getValue(CoasterSeatBlock.RESTRAINT);
            // A seat already at its target is dropped with no block update or sound.
            if (from == m.target) {
                it.remove();
                continue;
            }
            int to = from < m.target ? from + 1 : from - 1;
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            level.setBlock(pos, state.setValue(CoasterSeatBlock.RESTRAINT, to), Block.UPDATE_CLIENTS);
            // Closing clicks at frames 2 and 4 and latches at 5; opening from frame 4 lifts.
            if (to > from) {
                if (to == CoasterSeatBlock.LOCKED) {
                    play(level, pos, RESTRAINT_LOCK.get());
                } else if (to == 2 || to == CoasterSeatBlock.CLOSED) {
                    play(level, pos, RESTRAINT_CLICK.get());
                }
            } else if (from == CoasterSeatBlock.CLOSED) {
                play(level, pos, RESTRAINT_LIFT.get());
            }
            // Longer pauses after closing to frame 4 and after leaving the locked frame.
            m.next = tick + (to == CoasterSeatBlock.CLOSED && from < to ? LOCK_PAUSE : from == CoasterSeatBlock.LOCKED ? VENT_PAUSE : FRAME_TICKS);
            // The motion is removed on reaching its target, so the pause set above is never waited
            // out.
            if (to == m.target) {
                it.remove();
            }
        }
    }

    /**
     * The frame restraints close to on a locked train: 5 (fully locked) when the config locks restraints,
     * otherwise 4.
     */
    private static int lockFrame() {
        return Config.seatRestraintsLock() ? CoasterSeatBlock.LOCKED : CoasterSeatBlock.CLOSED;
    }

    /**
     * Standing time before the restraints release, in ticks.
     */
    private static int stallTicks() {
        // Example: 2.5 seconds round to 50 ticks.
        return (int) Math.round(Config.seatStallReleaseSeconds() * 20.0);
    }

    private static boolean recent(Map<UUID, Long> seen, UUID id, long now, long within) {
        Long t = seen.get(id);
        // A time later than now, as when game time is set back, counts as not recent.
        return t != null && now - t >= 0 && now - t <= within;
    }

    private static int frameAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A position that is no longer a coaster seat reads as 5, so a removed seat never keeps a
        // train from being ready or from locking.
        return state.getBlock() instanceof CoasterSeatBlock ? state.getValue(CoasterSeatBlock.RESTRAINT) : CoasterSeatBlock.LOCKED;
    }

    private static boolean anyAt(ServerLevel level, List<BlockPos> seats, int frame) {
        for (BlockPos pos : seats) {
            if (frameAt(level, pos) == frame) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyBelow(ServerLevel level, List<BlockPos> seats, int frame) {
        for (BlockPos pos : seats) {
            if (frameAt(level, pos) < frame) {
                return true;
            }
        }
        return false;
    }

    private static boolean trainLocked(ServerLevel level, BlockPos pos) {
        var sub = Pods.at(level, pos);
        if (sub == null) {
            return false;
        }
        // A seat not on a pod, or on a cart with no live train, counts as unlocked.
        UUID key = TRAIN_OF_CART.get(sub.id());
        Train train = key == null ? null : TRAINS.get(key);
        return train != null && train.locked;
    }

    /**
     * Whether the seat block can be read and written right now. A position in zone space counts only
     * while a pod is there; any other position asks {@link Level#isLoaded}.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        ServerPods container = Pods.in(level);
        if (container != null && container.isZoneSpace(pos)) {
            return Pods.at(level, pos) != null;
        }
        return level.isLoaded(pos);
    }

    private static void play(ServerLevel level, BlockPos pos, SoundEvent sound) {
        Vec3 at = PodWorld.toWorld(level, Vec3.atCenterOf(pos));
        // Pitch varies between 0.95 and 1.05.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, 1f, 0.95f + level.getRandom().nextFloat() * 0.1f);
    }

    /**
     * Plays the sound at the cart's center rather than at a seat.
     */
    private static void playAtCart(ServerLevel level, ServerPod cart, SoundEvent sound) {
        var c = CoasterCartResolve.cartCenterWorld(cart);
        if (c != null) {
            level.playSound(null, c.x, c.y, c.z, sound, SoundSource.BLOCKS, 1f, 0.95f + level.getRandom().nextFloat() * 0.1f);
        }
    }

    /**
     * Registers a variable-range seat sound event.
     */
    private static Registered<SoundEvent, SoundEvent> sound(String id) {
        return SampCoastersSoundEvents.SOUND_EVENTS.register(
            id,
            () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("sampcoasters", id))
        );
    }
}
