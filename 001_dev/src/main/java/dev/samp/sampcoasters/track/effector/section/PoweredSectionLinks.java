package dev.samp.sampcoasters.track.effector.section;

import com.zurrtum.create.Create;
import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.redstone.link.IRedstoneLinkable;
import com.zurrtum.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.effector.AnchorMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side registry for {@link PoweredSection} redstone links.
 *
 * <p>Create's {@link RedstoneLinkNetworkHandler} networks {@link IRedstoneLinkable} objects. A host
 * block can carry several sections with distinct frequencies, so every configured section registers
 * its own {@link Link}s here, keyed by {@link PoweredSection#id()}.
 *
 * <p>A section can have an <i>input</i> (listener, in #1/#2) and an <i>output</i> (transmitter,
 * out #1/#2).
 * <ul>
 *   <li>{@code STATION} uses both: a received power {@code > 0} on its input is reported by
 *       {@link #dispatchSignal}, and its output broadcasts while the section is marked active.</li>
 *   <li>{@code SENSOR} uses only an output, broadcasting a strength scaled from its percentage
 *       while the section is marked active.</li>
 * </ul>
 * Outputs are driven once per server tick; the registry is cleared when the server stops.</p>
 */
public final class PoweredSectionLinks {

    private PoweredSectionLinks() {}

    /** game time until which each section's output keeps broadcasting its signal. */
    private static final java.util.Map<Long, Long> ACTIVE_UNTIL = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * A mark at game time T keeps the output on for ticks T through T+3 inclusive. That is four
     * ticks, so markActive must repeat within that window to hold the signal steady.
     */
    private static final long HOLD_TICKS = 3;

    /** Train is in STATION/SENSOR section {@code sectionId}: broadcast its signal for a few ticks. */
    public static void markActive(long sectionId, long gameTime) {
        ACTIVE_UNTIL.put(sectionId, gameTime + HOLD_TICKS);
    }

    /** Whether any signal currently reaches the STATION section's input. */
    public static boolean dispatchSignal(long sectionId) {
        Entry e = BY_SECTION.get(sectionId);
        // Only the input (listener) side counts. A section without an entry, or without an input
        // link, never dispatches.
        return e != null && e.in != null && e.in.received > 0;
    }

    /** One frequency key registered with Create's link network, as listener or transmitter. */
    private static final class Link implements IRedstoneLinkable {
        final ServerLevel level;
        final CoasterAnchorpointBlockEntity owner;
        final long sectionId;
        final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        final boolean transmitter;
        volatile boolean alive = true;
        volatile int received;     // listener side
        volatile int transmitted;  // transmitter side
        /** mode-scaled on-strength (STATION = 15; SENSOR = percent scaled to 1-15). */
        int signal;
        Link(ServerLevel level, CoasterAnchorpointBlockEntity owner, long sectionId,
             Couple<RedstoneLinkNetworkHandler.Frequency> key, boolean transmitter) {
            this.level = level; this.owner = owner; this.sectionId = sectionId;
            this.key = key; this.transmitter = transmitter;
        }

        /**
         * A link marked dead reports 0 even if transmitted was never reset.
         */
        @Override public int getTransmittedStrength() { return transmitter && alive ? transmitted : 0; }
        @Override public void setReceivedStrength(int power) { if (!transmitter) this.received = power; }
        @Override public boolean isListening() { return !transmitter; }
        /**
         * Also false once the owning block entity is removed, so the network handler can discard
         * the link.
         */
        @Override public boolean isAlive() { return alive && !owner.isRemoved(); }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return owner.getBlockPos(); }
    }

    /** A section's up-to-two independent links: {@code in} (listener) and {@code out} (transmitter). */
    private static final class Entry {
        Link in, out;
        CoasterAnchorpointBlockEntity owner() {
            // The owner is read from whichever side exists. sync removes entries with neither
            // side, so null appears only on an entry it is still filling.
            return in != null ? in.owner : (out != null ? out.owner : null);
        }
    }

    private static final java.util.Map<Long, Entry> BY_SECTION = new java.util.concurrent.ConcurrentHashMap<>();
    private static boolean registered;

    /** Wire signal broadcasting into the post-server-tick path (one handler, all dimensions). */
    public static void register() {
        // The guard keeps the tick and stop handlers from being registered twice.
        if (registered) return;
        registered = true;
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(s -> tick());
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Clearing on stop keeps links and hold times from reaching a later server started in
            // the same process.
            BY_SECTION.clear();
            ACTIVE_UNTIL.clear();
        });
    }

    /** Once per server tick: transmit each output's signal while its hold lasts, else 0 (updates listeners on change). */
    private static void tick() {
        RedstoneLinkNetworkHandler handler = Create.REDSTONE_LINK_NETWORK_HANDLER;
        // Without Create's network handler, or with no registered sections, nothing is driven.
        if (handler == null || BY_SECTION.isEmpty()) return;
        for (java.util.Map.Entry<Long, Entry> me : BY_SECTION.entrySet()) {
            Link out = me.getValue().out;
            if (out == null || !out.alive) continue;
            // The link is only marked dead here. Its entry stays in BY_SECTION until removeAll or
            // sync removes it.
            if (out.owner.isRemoved()) { out.alive = false; continue; }
            Long until = ACTIVE_UNTIL.get(me.getKey());
            // The hold is compared against the game time of the link's own level.
            int want = until != null && out.level.getGameTime() <= until ? out.signal : 0;
            // The network is updated only when the strength changes, not on every tick.
            if (want != out.transmitted) {
                out.transmitted = want;
                // transmitted is set before the update, so a failed update is not retried on a
                // later tick unless the wanted strength changes again.
                try { handler.updateNetworkOf(out.level, out); } catch (RuntimeException ignored) {}
            }
        }
    }

    public static void removeAll(CoasterAnchorpointBlockEntity anchor) {
        if (!(anchor.getLevel() instanceof ServerLevel level)) return;
        RedstoneLinkNetworkHandler handler = Create.REDSTONE_LINK_NETWORK_HANDLER;
        // Iterates over a copy because matching entries are removed during the loop.
        for (java.util.Map.Entry<Long, Entry> me : new java.util.ArrayList<>(BY_SECTION.entrySet())) {
            if (me.getValue().owner() == anchor) {
                if (handler != null) {
                    drop(level, handler, me.getValue().in);
                    drop(level, handler, me.getValue().out);
                }
                BY_SECTION.remove(me.getKey());
                ACTIVE_UNTIL.remove(me.getKey());
            }
        }
    }

    /**
     * Reconcile one host block's sections against the registry. STATION registers an {@code in}
     * (listener) and an {@code out} (transmitter) link, SENSOR an {@code out} only; other modes
     * register nothing. A changed frequency pair re-keys *only that side*. Links of sections the
     * anchor no longer has are dropped.
     */
    public static void sync(ServerLevel level, CoasterAnchorpointBlockEntity anchor) {
        RedstoneLinkNetworkHandler handler = Create.REDSTONE_LINK_NETWORK_HANDLER;
        if (handler == null) return;
        List<Long> present = new ArrayList<>();
        for (PoweredSection s : anchor.poweredSections()) {
            present.add(s.id());
            SectionSettings cfg = s.settings();
            boolean wantsIn = s.mode() == AnchorMode.STATION && cfg.hasInput();
            boolean wantsOut = (s.mode() == AnchorMode.STATION || s.mode() == AnchorMode.SENSOR) && cfg.hasOutput();
            Entry e = BY_SECTION.get(s.id());
            if (e == null) {
                // Sections that want no link get no entry.
                if (!wantsIn && !wantsOut) continue;
                e = new Entry();
                BY_SECTION.put(s.id(), e);
            }
            e.in = rekey(level, handler, anchor, s, e.in, wantsIn, cfg.in1(), cfg.in2(), false);
            e.out = rekey(level, handler, anchor, s, e.out, wantsOut, cfg.out1(), cfg.out2(), true);
            // Covers sections that no longer want either side, and sides whose registration
            // failed.
            if (e.in == null && e.out == null) BY_SECTION.remove(s.id());
        }
        // prune this anchor's sections that no longer exist
        for (java.util.Map.Entry<Long, Entry> me : new java.util.ArrayList<>(BY_SECTION.entrySet())) {
            Entry e = me.getValue();
            // Only entries owned by this anchor are pruned. Other anchors' sections are left
            // alone.
            if (e.owner() == anchor && !present.contains(me.getKey())) {
                drop(level, handler, e.in); drop(level, handler, e.out);
                BY_SECTION.remove(me.getKey());
                ACTIVE_UNTIL.remove(me.getKey());
            }
        }
    }

    /** Add/replace/remove one side's link, keeping it if its frequency pair is unchanged. */
    private static Link rekey(ServerLevel level, RedstoneLinkNetworkHandler handler, CoasterAnchorpointBlockEntity anchor,
                              PoweredSection s, Link current, boolean wanted, ItemStack f1, ItemStack f2, boolean transmitter) {
        Couple<RedstoneLinkNetworkHandler.Frequency> key = wanted
                ? Couple.create(RedstoneLinkNetworkHandler.Frequency.of(f1), RedstoneLinkNetworkHandler.Frequency.of(f2)) : null;
        // A link is reused only when both the frequency pair and the owner are unchanged. If a
        // section id turns up under another anchor, its link is rebuilt.
        if (current != null && key != null && current.key.equals(key) && current.owner == anchor) {
            // Only the stored strength changes. tick() pushes the new value to the network on its
            // next change check.
            current.signal = transmitter ? signalFor(s) : 0; // value only ã the tick drives it
            return current;
        }
        // otherwise tear the old link down
        drop(level, handler, current);
        // A side that is no longer wanted ends here, after its old link has been dropped.
        if (key == null) return null;
        Link link = new Link(level, anchor, s.id(), key, transmitter);
        link.signal = transmitter ? signalFor(s) : 0;
        try {
            handler.addToNetwork(level, link);
            if (!transmitter) {
                // pick up the strength already reaching this new listener
                int power = 0;
                // Seeds the new listener with the strongest in-range, live transmitter already on
                // its frequency, instead of starting at 0.
                for (IRedstoneLinkable other : handler.getNetworkOf(level, link)) {
                    if (other == link || !other.isAlive() || !RedstoneLinkNetworkHandler.withinRange(link, other)) continue;
                    power = Math.max(power, other.getTransmittedStrength());
                }
                link.received = power;
            }
            return link;
        } catch (RuntimeException diagErr) {
            CoasterDiag.log("[COASTER] PoweredSectionLinks failed", diagErr);
            // The old link was already dropped, so this side stays unregistered until a later sync
            // succeeds.
            return null;
        }
    }

    private static void drop(ServerLevel level, RedstoneLinkNetworkHandler handler, Link link) {
        if (link == null) return;
        link.alive = false;     // let the network handler prune the dead link
        link.transmitted = 0;   // a dropped link must not linger broadcasting
        try { handler.removeFromNetwork(level, link); } catch (RuntimeException ignored) {}
    }

    /** SENSORs transmit their percentage scaled to a redstone strength of 1-15; others transmit 15. */
    private static int signalFor(PoweredSection s) {
        if (s.mode() != AnchorMode.SENSOR) return 15;
        // The float result of Math.round gives an int, clamped to 1–15. For example, 50% gives
        // round(7.5) = 8, 0% gives 1, and 120% gives 15.
        return Math.max(1, Math.min(15, Math.round(s.percent() * 15f / 100f)));
    }

}
