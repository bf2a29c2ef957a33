package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.api.Solver;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Server-side orchestrator for train coupler links. Per linked pair we keep one
 * {@link SlideLink} driven by two ticks:
 *
 * <ol>
 *   <li><b>Pre-physics</b> ({@code tick}): recompute the joint
 *       frames so they stay aligned with the carts' current world poses, and
 *       create the constraint in the pipeline when it doesn't exist yet.</li>
 *   <li><b>Post-physics</b> ({@code onPostPhysicsTick}): inspect the stretch and the
 *       reaction impulse on {@code SLIDE_X} (link axis) to detect a snap under huge force.</li>
 * </ol>
 *
 * <p>The joint locks only {@link Axis#SLIDE_X}, the axis pointing
 * from one cart's bearing to the other's. Every other degree of freedom stays free,
 * so carts still tilt and bank independently.</p>
 *
 * <p>Loop detection is BFS over bidirectional links — a "would form" check on
 * candidate pair (A↔B) walks everything reachable from A and refuses if B is in the set.</p>
 */
public final class CoasterCartTrainLinkConstraint {

    /**
     * Only {@link Axis#SLIDE_X} (the link axis); every
     * other DOF stays free so carts can bank, pitch and yaw independently
     * around the joint.
     */
    private static final Set<Axis> TRAIN_LINK_LOCKED_AXES =
            EnumSet.of(Axis.SLIDE_X);

    /**
     * Smallest allowed rest length between bearing centers; the link distance is floored to this
     * so it is never zero.
     */
    private static final double MIN_LINK_DISTANCE = 0.05;

    /**
     * If the gap between coupler bearing anchors stretches by this many blocks
     * beyond the rest length, we treat it as a snap regardless of recorded impulse.
     */
    private static final double TENSION_BREAK_STRETCH_BLOCKS = 0.35;

    /** Minimum stretch before we even consider a high force reading a snap. */
    private static final double TENSION_BREAK_STRETCH_FOR_FORCE_BLOCKS = 0.06;

    /**
     * Force threshold on the link axis ({@code SLIDE_X}). The joint impulse is read back
     * via {@code SlideLink.readImpulses} and divided by the timestep.
     */
    private static final double TENSION_BREAK_FORCE = 1400.0;

    /** Fraction of velocity kept when we drop a snapped coupler. */
    private static final double TENSION_SNAP_VELOCITY_RETAIN = 0.08;

    /**
     * Keyed by pairKey, so it holds at most one entry per unordered cart pair. The handle is
     * filled in later by updateConstraint.
     */
    private static final Map<String, ActiveLink> ACTIVE_LINKS = new ConcurrentHashMap<>();
    /**
     * Last game time restorePersistedLinks ran for each dimension.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_LINK_RESTORE_GAME_TIME = new ConcurrentHashMap<>();

    private CoasterCartTrainLinkConstraint() {
    }

    public static void tryLinkFromItemSelection(ServerLevel level, ServerPod newCart, ItemStack stack) {
        tryLinkFromItemSelection(level, newCart, stack, null);
    }

    public static void tryLinkFromItemSelection(
            ServerLevel level, ServerPod newCart, ItemStack stack, @Nullable ServerPlayer player) {
        UUID partnerId = CoasterCartLinkSelection.readLinkTarget(stack);
        if (partnerId == null) {
            return;
        }
        // The selected partner may be gone or removed by now; if it isn't a live
        // cart, drop the selection instead of linking.
        ServerPod partner = CoasterCartResolve.findCartById(level, partnerId);
        // A cart cannot link to itself; when the partner is gone the selection is cleared so the
        // item does not keep pointing at a dead cart.
        if (partner == null || partner == newCart || partner.isRemoved()) {
            CoasterCartLinkSelection.clearLinkTarget(stack);
            SampCoasters.LOGGER.debug(
                    "[cart-link] selection {} could not be resolved to a live cart; not linking", partnerId);
            return;
        }
        // The partner may still carry stale links; prune them so they don't count
        // toward the link limit or the loop check.
        pruneInvalidLinksForCoupling(level, partner);
        // The selection is cleared only on success, so the player can retry after a refusal.
        if (linkCarts(level, partner, newCart)) {
            SampAdvancements.cartsCoupled(player, newCart);
            CoasterCartLinkSelection.clearLinkTarget(stack);
        }
    }

    public static boolean linkCarts(ServerLevel level, ServerPod cartA, ServerPod cartB) {
        Vector3d centerA = CoasterCartResolve.cartCenterWorld(cartA);
        Vector3d centerB = CoasterCartResolve.cartCenterWorld(cartB);
        if (centerA == null || centerB == null) {
            SampCoasters.LOGGER.warn("[cart-link] missing bearing cell on one of the carts; not linking");
            return false;
        }
        double distance = Math.max(centerA.distance(centerB), MIN_LINK_DISTANCE);
        return linkCarts(level, cartA, cartB, distance);
    }

    public static boolean linkCarts(ServerLevel level, ServerPod cartA, ServerPod cartB, double centerDistance) {
        if (cartA == cartB) {
            return false;
        }
        pruneInvalidLinksForCoupling(level, cartA);
        pruneInvalidLinksForCoupling(level, cartB);
        // hasLink is checked on cart A only; addLink always writes both sides, so the two records
        // are expected to agree.
        if (CoasterCartTrainLinkData.hasLink(cartA, cartB.id())) {
            return false;
        }
        // Each side checks its own limit, so a cart that is full refuses the link even when the
        // other cart has room. The log hard-codes 2 as the limit.
        if (!CoasterCartTrainLinkData.canAddLink(cartA, cartB.id())
                || !CoasterCartTrainLinkData.canAddLink(cartB, cartA.id())) {
            SampCoasters.LOGGER.info(
                    "[cart-link] link refused — cart {} and/or {} at {}-link limit",
                    cartA.id(), cartB.id(), 2);
            return false;
        }
        // Pruning happens first so stale partners don't make the loop check or the limit check
        // fail.
        if (wouldFormLoop(cartA, cartB)) {
            SampCoasters.LOGGER.debug(
                    "[cart-link] link refused — carts {} and {} are already in the same train",
                    cartA.id(), cartB.id());
            return false;
        }
        // The distance is floored again because callers may pass any centerDistance directly,
        // including zero.
        double distance = Math.max(centerDistance, MIN_LINK_DISTANCE);
        CoasterCartTrainLinkData.addLink(cartA, cartB.id(), distance);
        CoasterCartTrainLinkData.addLink(cartB, cartA.id(), distance);
        // Mirror the new bidirectional pair to clients.
        CoasterCartTrainLinkSync.broadcastCart(cartA);
        CoasterCartTrainLinkSync.broadcastCart(cartB);
        // The ActiveLink starts without a handle; the next pre-physics tick creates the physics
        // constraint.
        ACTIVE_LINKS.put(pairKey(cartA.id(), cartB.id()),
                new ActiveLink(level.dimension(), cartA.id(), cartB.id(), distance));
        SampCoasters.LOGGER.info("[cart-link] linked carts {} <-> {} at distance {}",
                cartA.id(), cartB.id(), String.format("%.3f", distance));

        // Audible confirmation that the coupler engaged.
        Vector3d centerA = CoasterCartResolve.cartCenterWorld(cartA);
        Vector3d centerB = CoasterCartResolve.cartCenterWorld(cartB);
        if (centerA != null && centerB != null) {
            Vector3d mid = new Vector3d(centerA).add(centerB).mul(0.5);
            level.playSound(null, BlockPos.containing(mid.x, mid.y, mid.z),
                    SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, 0.8f, 1.15f);
        }
        return true;
    }

    /**
     * Shorten or lengthen the train-link distances between {@code hostCart} and its
     * direct partners, as computed by {@link CoasterCartLinkDistanceEdit}.
     */
    public static boolean adjustEditModeLinkDistances(ServerLevel level, ServerPod hostCart, boolean shorten) {
        List<CoasterCartLinkDistanceEdit.AdjustedLink> adjustments =
                CoasterCartLinkDistanceEdit.computeAdjustments(hostCart, shorten);
        if (adjustments.isEmpty()) {
            return false;
        }
        for (CoasterCartLinkDistanceEdit.AdjustedLink adjustment : adjustments) {
            setPairLinkDistance(level, hostCart, adjustment.partner(), adjustment.newDistance());
        }
        Vector3d center = CoasterCartResolve.cartCenterWorld(hostCart);
        if (center != null) {
            level.playSound(null, BlockPos.containing(center.x, center.y, center.z),
                    SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, 0.75f, shorten ? 0.95f : 1.1f);
        }
        return true;
    }

    private static void setPairLinkDistance(
            ServerLevel level, ServerPod cartA, ServerPod cartB, double distance) {
        UUID idA = cartA.id();
        UUID idB = cartB.id();
        CoasterCartTrainLinkData.setLinkDistance(cartA, idB, distance);
        CoasterCartTrainLinkData.setLinkDistance(cartB, idA, distance);
        CoasterCartTrainLinkSync.broadcastCart(cartA);
        CoasterCartTrainLinkSync.broadcastCart(cartB);

        String key = pairKey(idA, idB);
        // The old constraint is removed and a fresh ActiveLink stored, because centerDistance is
        // final. The next tick builds a constraint at the new distance.
        ActiveLink existing = ACTIVE_LINKS.remove(key);
        if (existing != null && existing.handle != null && existing.handle.isAlive()) {
            existing.handle.remove();
        }
        ACTIVE_LINKS.put(key, new ActiveLink(level.dimension(), idA, idB, distance));
        SampCoasters.LOGGER.debug("[cart-link] set distance {} <-> {} to {}", idA, idB,
                String.format("%.3f", distance));
    }

    /** Rehydrate the in-memory links from persisted data. */
    public static void tryRestoreLink(ServerPod cart, ServerLevel level) {
        for (CoasterCartTrainLinkData.LinkRecord data : CoasterCartTrainLinkData.readAll(cart)) {
            String key = pairKey(cart.id(), data.partnerId());
            // A pair that is already active is skipped; the partner's own pass would find the same
            // key.
            if (ACTIVE_LINKS.containsKey(key)) {
                continue;
            }
            ServerPod partner = CoasterCartResolve.findCartById(level, data.partnerId());
            if (partner != null && !partner.isRemoved()) {
                ACTIVE_LINKS.put(key,
                        new ActiveLink(level.dimension(), cart.id(), data.partnerId(), data.centerDistance()));
                SampCoasters.LOGGER.info(
                        "[cart-link] restored link {} <-> {} (distance {})",
                        cart.id(), data.partnerId(), data.centerDistance());
                continue;
            }
            // The partner may simply not be loaded yet. Prune only when the partner was
            // actually deleted — otherwise keep the record so the link returns on a later pass.
            if (isDefunctLinkPartner(level, data.partnerId())) {
                unlinkPair(level, cart.id(), data.partnerId());
            }
        }
    }

    /**
     * Drop every coupler link on {@code cart}: the live slide link plus both sides of
     * the persisted link data.
     *
     * @return {@code true} when at least one link was removed
     */
    public static boolean clearAllLinks(ServerLevel level, ServerPod cart) {
        if (cart.isRemoved()) {
            return false;
        }
        List<CoasterCartTrainLinkData.LinkRecord> links = CoasterCartTrainLinkData.readAll(cart);
        if (links.isEmpty()) {
            return false;
        }
        UUID cartId = cart.id();
        // The records are copied because unlinkPair removes them from this cart while the loop
        // runs.
        for (CoasterCartTrainLinkData.LinkRecord link : List.copyOf(links)) {
            unlinkPair(level, cartId, link.partnerId());
        }
        Vector3d center = CoasterCartResolve.cartCenterWorld(cart);
        if (center != null) {
            BlockPos pos = BlockPos.containing(center.x, center.y, center.z);
            level.playSound(null, pos, SoundEvents.SHEEP_SHEAR, SoundSource.BLOCKS, 0.9f, 1.0f);
            level.playSound(null, pos, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.85f, 0.95f);
        }
        return true;
    }

    /**
     * Unlinks all train partners of a cart that is being removed, drops its cached
     * state and broadcasts that it has no links anymore.
     */
    public static void onCartRemoved(ServerPod cart) {
        ServerLevel level = cart.getLevel();
        UUID cartId = cart.id();
        // The cache and index entries are removed before unlinking, and the cart's data is cleared
        // afterwards even for records that unlinkPair could not remove.
        CoasterCartBearingTickCache.remove(cart);
        CoasterCartIdIndex.removeCart(level, cart);
        for (CoasterCartTrainLinkData.LinkRecord link : List.copyOf(CoasterCartTrainLinkData.readAll(cart))) {
            unlinkPair(level, cartId, link.partnerId());
        }
        CoasterCartTrainLinkData.clearAll(cart);
        // A null cart in the broadcast tells clients this id no longer has any links.
        CoasterCartTrainLinkSync.broadcastCart(level, cartId, null);
    }

    /**
     * Drops the links whose partner was actually deleted or is no longer a cart.
     */
    public static void pruneDefunctLinks(ServerLevel level, ServerPod cart) {
        for (CoasterCartTrainLinkData.LinkRecord link : List.copyOf(CoasterCartTrainLinkData.readAll(cart))) {
            if (isDefunctLinkPartner(level, link.partnerId())) {
                unlinkPair(level, cart.id(), link.partnerId());
            }
        }
    }

    /** Drop defunct links <em>and</em> any link whose partner can't currently be resolved as a cart. */
    public static void pruneInvalidLinksForCoupling(ServerLevel level, ServerPod cart) {
        // Iterate a safe snapshot — unlinkPair mutates cart state.
        for (CoasterCartTrainLinkData.LinkRecord link : List.copyOf(CoasterCartTrainLinkData.readAll(cart))) {
            // A link is kept only when its partner is not defunct and resolves as a cart right
            // now. Unlike pruneDefunctLinks, this also drops links to partners that are merely
            // unloaded.
            if (!isDefunctLinkPartner(level, link.partnerId())
                    && CoasterCartResolve.findCartById(level, link.partnerId()) != null) {
                continue;
            }
            unlinkPair(level, cart.id(), link.partnerId());
        }
    }

    /**
     * Pre-physics tick: restore persisted links and recompute joint frames so they
     * track current world poses.
     */
    public static void tick(Solver physics, ServerLevel level) {
        maybeRestorePersistedLinks(level);
        if (ACTIVE_LINKS.isEmpty()) {
            return;
        }
        // Iterates a copy because unlinkPair and suspendActiveLink remove entries during the loop.
        for (ActiveLink link : List.copyOf(ACTIVE_LINKS.values())) {
            if (!link.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPod cartA = CoasterCartResolve.findCartById(level, link.cartA);
            ServerPod cartB = CoasterCartResolve.findCartById(level, link.cartB);
            // A missing cart may only be unloaded. The link is deleted only when a partner is
            // known to be removed or to be no longer a cart; otherwise only the constraint is
            // suspended, and restorePersistedLinks brings it back later.
            if (cartA == null || cartB == null) {
                if (isDefunctLinkPartner(level, link.cartA) || isDefunctLinkPartner(level, link.cartB)) {
                    unlinkPair(level, link.cartA, link.cartB);
                } else {
                    suspendActiveLink(link);
                }
                continue;
            }
            if (cartA.isRemoved() || cartB.isRemoved()) {
                unlinkPair(level, link.cartA, link.cartB);
                continue;
            }
            updateConstraint(physics, link, cartA, cartB);
        }
    }

    public static void restorePersistedLinks(ServerLevel level) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        for (ServerPod sub : container.all()) {
            if (CoasterCartResolve.isCartPod(sub)) {
                pruneDefunctLinks(level, sub);
                tryRestoreLink(sub, level);
            }
        }
    }

    private static void maybeRestorePersistedLinks(ServerLevel level) {
        long gameTime = level.getGameTime();
        ResourceKey<Level> dimension = level.dimension();
        Long last = LAST_LINK_RESTORE_GAME_TIME.get(dimension);
        // Restoring runs at most once per game tick per dimension, even if tick is called several
        // times in the same tick.
        if (last == null || last != gameTime) {
            LAST_LINK_RESTORE_GAME_TIME.put(dimension, gameTime);
            restorePersistedLinks(level);
        }
    }

    public static void clearDimension(ResourceKey<Level> dimension) {
        ACTIVE_LINKS.entrySet().removeIf(e -> e.getValue().dimension.equals(dimension));
        LAST_LINK_RESTORE_GAME_TIME.remove(dimension);
    }

    public static boolean areLinkedCarts(Pod a, Pod b) {
        // Identical inputs give true; if exactly one side is null the result is false.
        if (a == null || b == null || a == b) {
            return a == b;
        }
        if (!CoasterCartResolve.isCartPod(a) || !CoasterCartResolve.isCartPod(b)) {
            return false;
        }
        UUID aId = a.id();
        UUID bId = b.id();
        if (a instanceof ServerPod serverA && CoasterCartTrainLinkData.hasLink(serverA, bId)) {
            return true;
        }
        if (b instanceof ServerPod serverB && CoasterCartTrainLinkData.hasLink(serverB, aId)) {
            return true;
        }
        if (a.getLevel() == null) {
            return false;
        }
        // If neither side has server link data, client levels use the synced client view and
        // server levels fall back to ACTIVE_LINKS.
        return a.getLevel().isClientSide()
                ? CoasterCartTrainLinkQueries.clientHasLinkBetween(a.getLevel().dimension(), aId, bId)
                : activeLinkBetween(aId, bId, a.getLevel().dimension());
    }

    private static boolean activeLinkBetween(UUID aId, UUID bId, ResourceKey<Level> dimension) {
        for (ActiveLink link : ACTIVE_LINKS.values()) {
            if (!link.dimension.equals(dimension)) {
                continue;
            }
            if ((link.cartA.equals(aId) && link.cartB.equals(bId))
                    || (link.cartA.equals(bId) && link.cartB.equals(aId))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the pair is already directly linked. */
    public static boolean areAlreadyLinked(Pod cartA, Pod cartB) {
        if (cartA == null || cartB == null || cartA == cartB) {
            return false;
        }
        UUID aId = cartA.id();
        UUID bId = cartB.id();
        return partnerIdsFor(cartA).contains(bId) || partnerIdsFor(cartB).contains(aId);
    }

    /** Whether connecting cartA ↔ cartB would create a train loop. */
    public static boolean wouldFormLoop(Pod cartA, Pod cartB) {
        if (cartA == null || cartB == null || cartA == cartB) {
            return false;
        }
        UUID bId = cartB.id();
        // Already-direct partners are reported as no loop so the caller's already-linked check
        // handles them instead.
        if (areAlreadyLinked(cartA, cartB)) {
            return false;
        }
        Set<UUID> trainOfA = getTrainLinkedCartIds(cartA);
        // If B is already reachable from A, adding A↔B would close a cycle.
        return trainOfA.contains(bId);
    }

    /** Whether either cart already has two partners. */
    public static boolean wouldExceedLinkLimit(Pod cartA, Pod cartB) {
        if (cartA == null || cartB == null || cartA == cartB) {
            return false;
        }
        if (areAlreadyLinked(cartA, cartB)) {
            return false;
        }
        // Mirrors the two-partner limit that canAddLink enforces on the server.
        return partnerIdsFor(cartA).size() >= 2
                || partnerIdsFor(cartB).size() >= 2;
    }

    /** True when {@code cart} already has two partners. */
    public static boolean isAtLinkLimit(Pod cart) {
        return cart != null && partnerIdsFor(cart).size() >= 2;
    }

    /**
     * @return a translation key explaining why coupling is refused, or {@code null} when allowed.
     */
    @Nullable
    public static String coupleRejectLangKey(Pod cartA, Pod cartB) {
        if (areAlreadyLinked(cartA, cartB)) {
            return "sampcoasters.cart.link_already";
        }
        if (wouldFormLoop(cartA, cartB)) {
            return "sampcoasters.cart.link_loop";
        }
        if (wouldExceedLinkLimit(cartA, cartB)) {
            return "sampcoasters.cart.link_full";
        }
        return null;
    }

    /** Full transitive train membership including {@code hostCart} (BFS over coupler links). */
    public static Set<UUID> getTrainLinkedCartIds(Pod hostCart) {
        // Empty for non-carts and level-less sub-levels; otherwise the set always contains the
        // host.
        Set<UUID> visited = new ObjectOpenHashSet<>();
        if (!CoasterCartResolve.isCartPod(hostCart) || hostCart.getLevel() == null) {
            return visited;
        }
        ArrayDeque<UUID> queue = new ArrayDeque<>();
        UUID hostId = hostCart.id();
        visited.add(hostId);
        queue.add(hostId);
        while (!queue.isEmpty()) {
            UUID currentId = queue.poll();
            // Partners that cannot be resolved contribute no further ids, because
            // partnerIdsFor(null) returns an empty list, but their own id stays in the set.
            Pod current = currentId.equals(hostId)
                    ? hostCart
                    : CoasterCartResolve.findCartById(hostCart.getLevel(), currentId);
            for (UUID partnerId : partnerIdsFor(current)) {
                if (visited.add(partnerId)) {
                    queue.add(partnerId);
                }
            }
        }
        return visited;
    }

    /**
     * Stable train-wide sound leader: the lowest UUID among coupled
     * carts. Singles are their own leader.
     */
    public static UUID trainSoundLeaderId(Pod cart) {
        Set<UUID> train = getTrainLinkedCartIds(cart);
        // Empty only for non-carts; a single cart's train is just itself, so it leads itself
        // anyway.
        if (train.isEmpty()) {
            return cart.id();
        }
        UUID leader = null;
        for (UUID id : train) {
            if (leader == null || id.compareTo(leader) < 0) {
                leader = id;
            }
        }
        return leader;
    }

    public static boolean isTrainSoundLeader(Pod cart) {
        return cart.id().equals(trainSoundLeaderId(cart));
    }

    private static List<UUID> partnerIdsFor(@Nullable Pod cart) {
        if (cart == null || cart.getLevel() == null) {
            return List.of();
        }
        if (cart instanceof ServerPod server) {
            return CoasterCartTrainLinkData.readAll(server).stream()
                    .map(CoasterCartTrainLinkData.LinkRecord::partnerId)
                    .toList();
        }
        return cart.getLevel().isClientSide()
                ? CoasterCartTrainLinkQueries.clientPartnerIds(cart.getLevel().dimension(), cart.id())
                : activePartnerIds(cart.id(), cart.getLevel().dimension());
    }

    private static List<UUID> activePartnerIds(UUID cartId, ResourceKey<Level> dimension) {
        List<UUID> partners = new ArrayList<>(2);
        for (ActiveLink link : ACTIVE_LINKS.values()) {
            if (!link.dimension.equals(dimension)) {
                continue;
            }
            if (link.cartA.equals(cartId)) {
                partners.add(link.cartB);
            } else if (link.cartB.equals(cartId)) {
                partners.add(link.cartA);
            }
        }
        return partners;
    }

    /**
     * Add every transitively linked partner of the carts in {@code chain} to the
     * pod loading group.
     */
    public static void augmentLoadingDependencyChain(Collection<ServerPod> chain) {
        boolean changed = true;
        // Repeats until no new partner is added, so partners of partners are pulled in too. The
        // loop ends because chain.add reports duplicates as false.
        while (changed) {
            changed = false;
            // Iterates a copy because chain is added to during the pass.
            for (ServerPod current : new ArrayList<>(chain)) {
                if (!CoasterCartResolve.isCartPod(current)) {
                    continue;
                }
                for (CoasterCartTrainLinkData.LinkRecord record : CoasterCartTrainLinkData.readAll(current)) {
                    ServerPod partner = CoasterCartResolve.findCartById(current.getLevel(), record.partnerId());
                    if (partner != null && chain.add(partner)) {
                        changed = true;
                    }
                }
            }
        }
    }

    public static void onPostPhysicsTick(Solver physics, double timeStep) {
        if (ACTIVE_LINKS.isEmpty()) {
            return;
        }
        ServerLevel level = physics.level();

        // Links to break are collected first and removed in a second pass, because unlinkPair
        // removes entries from ACTIVE_LINKS while this loop is iterating it.
        List<ActiveLink> toBreak = new ArrayList<>();
        for (ActiveLink link : ACTIVE_LINKS.values()) {
            if (!link.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPod cartA = CoasterCartResolve.findCartById(level, link.cartA);
            ServerPod cartB = CoasterCartResolve.findCartById(level, link.cartB);
            if (cartA == null || cartB == null || cartA.isRemoved() || cartB.isRemoved()) {
                continue;
            }
            if (isUnderExtremeTension(link, cartA, cartB, timeStep)) {
                toBreak.add(link);
            }
        }
        for (ActiveLink link : toBreak) {
            ServerPod cartA = CoasterCartResolve.findCartById(level, link.cartA);
            ServerPod cartB = CoasterCartResolve.findCartById(level, link.cartB);
            if (cartA == null || cartB == null) {
                continue;
            }
            breakLinkUnderTension(level, physics, link, cartA, cartB);
        }
    }

    private static boolean isUnderExtremeTension(
            ActiveLink link, ServerPod cartA, ServerPod cartB, double timeStep) {
        Vector3d centerA = CoasterCartResolve.cartCenterWorld(cartA);
        Vector3d centerB = CoasterCartResolve.cartCenterWorld(cartB);
        if (centerA == null || centerB == null) {
            return false;
        }
        // Positive stretch means the bearing centers are farther apart than the stored link
        // distance; a compressed or exact gap never counts as a snap.
        double stretch = centerA.distance(centerB) - link.centerDistance;
        if (stretch <= 0.0) {
            return false;
        }
        // A stretch of 0.35 blocks or more breaks the link even with no valid handle or impulse
        // reading.
        if (stretch >= TENSION_BREAK_STRETCH_BLOCKS) {
            return true;
        }

        SlideLink handle = link.handle;
        if (handle == null || !handle.isAlive() || timeStep <= 0.0) {
            return false;
        }

        Vector3d linear = new Vector3d();
        handle.readImpulses(linear, new Vector3d());
        // Only the x component is read because SLIDE_X is the one locked axis. Dividing impulse
        // by the timestep gives force; with a 1/20 s step, an impulse of 70 gives 1400, which is
        // exactly the threshold.
        double linkAxisForce = Math.abs(linear.x) / timeStep;
        // The force reading alone is not enough; the carts must also be at least 0.06 blocks over
        // the rest length.
        return stretch >= TENSION_BREAK_STRETCH_FOR_FORCE_BLOCKS
                && linkAxisForce >= TENSION_BREAK_FORCE;
    }

    private static void breakLinkUnderTension(
            ServerLevel level,
            Solver physics,
            ActiveLink link,
            ServerPod cartA,
            ServerPod cartB) {
        // The centers are read before unlinking so the sound and particles can still be placed at
        // the midpoint.
        Vector3d centerA = CoasterCartResolve.cartCenterWorld(cartA);
        Vector3d centerB = CoasterCartResolve.cartCenterWorld(cartB);
        unlinkPair(level, link.cartA, link.cartB);
        dampVelocitiesAfterSnapBreak(physics, cartA);
        dampVelocitiesAfterSnapBreak(physics, cartB);
        if (centerA != null && centerB != null) {
            Vector3d mid = new Vector3d(centerA).add(centerB).mul(0.5);
            level.playSound(null, BlockPos.containing(mid.x, mid.y, mid.z),
                    SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.85f, 0.95f);
            level.sendParticles(ParticleTypes.CRIT,
                    mid.x, mid.y, mid.z, 6, 0.12, 0.12, 0.12, 0.04);
            SampCoasters.LOGGER.debug(
                    "[cart-link] coupler snapped under tension {} <-> {}", link.cartA, link.cartB);
        }
    }

    private static void dampVelocitiesAfterSnapBreak(Solver physics, ServerPod cart) {
        Solver pipeline = physics;
        Vector3d v = pipeline.velocity(cart, new Vector3d());
        Vector3d w = pipeline.spin(cart, new Vector3d());
        // Adds a delta rather than setting velocity, so scale is retain minus one: with 0.08 the
        // delta is -0.92 of the current velocity, leaving 8 percent.
        double scale = TENSION_SNAP_VELOCITY_RETAIN - 1.0;
        // Carts that are already at rest get no delta and are not woken up.
        if (v.lengthSquared() < 1e-18 && w.lengthSquared() < 1e-18) {
            return;
        }
        pipeline.addVelocity(
                cart,
                new Vector3d(v).mul(scale),
                new Vector3d(w).mul(scale));
        pipeline.wake(cart);
    }

    private static void updateConstraint(
            Solver physics, ActiveLink link, ServerPod cartA, ServerPod cartB) {
        Vector3d bearingALocal = CoasterCartResolve.bearingZoneCenter(cartA);
        Vector3d bearingBLocal = CoasterCartResolve.bearingZoneCenter(cartB);
        if (bearingALocal == null || bearingBLocal == null) {
            return;
        }

        // World-space centers of the bearing cells, used to compute the link axis.
        Vector3d centerA = cartA.pose().toWorld(bearingALocal, new Vector3d());
        Vector3d centerB = cartB.pose().toWorld(bearingBLocal, new Vector3d());

        Vector3d aToBWorld = new Vector3d(centerB).sub(centerA);
        // Coincident bearings give no direction, so world +X is used to keep the joint frame well
        // defined instead of normalizing a zero vector.
        if (aToBWorld.lengthSquared() < 1e-12) {
            aToBWorld.set(1.0, 0.0, 0.0);
        } else {
            aToBWorld.normalize();
        }

        // Anchor on cart B sits along -aToBWorld from cart B's bearing, at the
        // link distance. Expressed in B's local frame for the joint anchor2.
        Vector3d targetWorldOnB = new Vector3d(aToBWorld).mul(-link.centerDistance).add(centerB);
        Vector3d anchorBLocal = cartB.pose().toZone(targetWorldOnB, new Vector3d());

        // Build world-space joint orientation: X = aToBWorld, so the locked
        // SLIDE_X axis runs along the link.
        Quaterniond qJointWorld = quaternionWithPositiveXAxis(aToBWorld);

        Quaterniond qA = localJointOrientation(cartA, qJointWorld);
        Quaterniond qB = localJointOrientation(cartB, qJointWorld);

        SlideLink handle = link.handle;
        // An existing valid handle only has its frames moved each tick; a new constraint is
        // created only when none exists or the old one became invalid.
        if (handle != null && handle.isAlive()) {
            handle.moveFirstEnd(bearingALocal, qA);
            handle.moveSecondEnd(anchorBLocal, qB);
            return;
        }

        handle = physics.slide(cartA, cartB, new Vector3d(bearingALocal), anchorBLocal, qA, qB, TRAIN_LINK_LOCKED_AXES);
        // On refusal link.handle stays null, so the next tick tries slide again.
        if (handle == null) {
            SampCoasters.LOGGER.warn("[cart-link] pipeline refused constraint for {} <-> {}",
                    link.cartA, link.cartB);
            return;
        }
        // Linked carts don't collide with each other.
        handle.allowContacts(false);
        link.handle = handle;
        // Both carts are woken so a pair at rest responds to the new constraint right away.
        physics.wake(cartA);
        physics.wake(cartB);
    }

    /** Persisted link data is kept — only the in-memory constraint is torn down. */
    private static void suspendActiveLink(ActiveLink link) {
        ActiveLink removed = ACTIVE_LINKS.remove(pairKey(link.cartA, link.cartB));
        if (removed != null && removed.handle != null && removed.handle.isAlive()) {
            removed.handle.remove();
        }
    }

    private static boolean isDefunctLinkPartner(ServerLevel level, UUID partnerId) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return false;
        }
        Pod sub = container.byId(partnerId);
        // An unknown id may just not be loaded yet, so it doesn't count as defunct.
        return sub != null && (sub.isRemoved() || !CoasterCartResolve.isCartPod(sub));
    }

    private static void unlinkPair(ServerLevel level, UUID cartIdA, UUID cartIdB) {
        ActiveLink link = ACTIVE_LINKS.remove(pairKey(cartIdA, cartIdB));
        if (link != null && link.handle != null && link.handle.isAlive()) {
            link.handle.remove();
        }
        ServerPod cartA = subLevelById(level, cartIdA);
        ServerPod cartB = subLevelById(level, cartIdB);
        if (cartA != null) {
            CoasterCartTrainLinkData.removeLink(cartA, cartIdB);
        }
        if (cartB != null) {
            CoasterCartTrainLinkData.removeLink(cartB, cartIdA);
        }
        // Both ids are broadcast even when a cart can't be resolved; a null live cart tells
        // clients it has no links.
        CoasterCartTrainLinkSync.broadcastCart(level, cartIdA, liveCartForSync(cartA));
        CoasterCartTrainLinkSync.broadcastCart(level, cartIdB, liveCartForSync(cartB));
        SampCoasters.LOGGER.debug("[cart-link] unlinked {} <-> {}", cartIdA, cartIdB);
    }

    @Nullable
    private static ServerPod subLevelById(ServerLevel level, UUID id) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return null;
        }
        // Removed or non-server sub-levels give null, so their link data is left untouched.
        return container.byId(id) instanceof ServerPod server && !server.isRemoved() ? server : null;
    }

    @Nullable
    private static ServerPod liveCartForSync(@Nullable ServerPod sub) {
        return sub != null && CoasterCartResolve.isCartPod(sub) ? sub : null;
    }

    private static Quaterniond localJointOrientation(ServerPod cart, Quaterniond qJointWorld) {
        // Turns the world joint orientation into the cart's local frame (conjugate of the cart
        // orientation times the world orientation) so it can be passed to setFrame1 or setFrame2.
        return new Quaterniond(cart.pose().rotation()).conjugate().mul(qJointWorld).normalize();
    }

    private static Quaterniond quaternionWithPositiveXAxis(Vector3d xAxisUnit) {
        // The reference axis must not be parallel to X, or the cross product is near zero. Up is
        // used unless the link is almost vertical (|y| ≥ 0.99), and then world X is used.
        Vector3d ref = Math.abs(xAxisUnit.y) < 0.99 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
        // z = x × ref and y = z × x give a right-handed orthonormal basis whose first column is
        // the link direction.
        Vector3d z = new Vector3d(xAxisUnit).cross(ref).normalize();
        Vector3d y = new Vector3d(z).cross(xAxisUnit).normalize();
        Matrix3d m = new Matrix3d();
        m.setColumn(0, xAxisUnit);
        m.setColumn(1, y);
        m.setColumn(2, z);
        return new Quaterniond().setFromNormalized(m);
    }

    private static String pairKey(UUID a, UUID b) {
        // Sorts the two ids so the key is the same whichever cart comes first; A↔B and B↔A share
        // one ACTIVE_LINKS entry and one constraint.
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    private static final class ActiveLink {
        final ResourceKey<Level> dimension;
        final UUID cartA;
        final UUID cartB;
        final double centerDistance;
        @Nullable
        SlideLink handle;

        ActiveLink(ResourceKey<Level> dimension, UUID cartA, UUID cartB, double centerDistance) {
            this.dimension = dimension;
            this.cartA = cartA;
            this.cartB = cartB;
            this.centerDistance = centerDistance;
        }
    }
}
