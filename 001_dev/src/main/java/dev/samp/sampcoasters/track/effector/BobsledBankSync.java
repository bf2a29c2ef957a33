package dev.samp.sampcoasters.track.effector;

import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampcoasters.wiring.net.PacketSetup;
import dev.samp.sampphysics.api.ServerPod;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/**
 * Streams each cart's bank (roll) + dip (pitch) to the clients in its dimension. Flat, never-banked
 * carts send nothing; a tracked cart is only resent when its bank/dip moves, and the client keeps
 * just {@code uuid → target bank/dip} and eases the drawn values toward it.
 */
public final class BobsledBankSync {

    private BobsledBankSync() {
    }

    /**
     * One tracked (currently/recently banked) cart on the server, with its latest values and the
     * values last sent to clients.
     */
    private static final class Entry {
        final ServerLevel level;
        volatile float bank;
        volatile float dip;
        /**
         * NaN means nothing has been sent yet. The register loop tests for it explicitly, because
         * any comparison with NaN is false and would never trigger the first send.
         */
        volatile float sentBank = Float.NaN;
        volatile float sentDip = Float.NaN;
        volatile long tick;

        Entry(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * 0.004 rad is about 0.23°. Smaller changes are not resent.
     */
    private static final float SEND_EPS = 0.004F;          // bank/dip delta that forces a resend (~0.23°)
    /**
     * Measured in game ticks against the cart's own level. A stale cart is sent 0 and then dropped
     * in the same pass.
     */
    private static final int STALE_TICKS = 10;             // no update for this long → send 0 (let it level)

    private static final Map<UUID, Entry> SERVER = new ConcurrentHashMap<>();

    /**
     * Records the server-computed bank ({@code roll}) and dip ({@code pitch}) radians for a cart.
     * Near-zero values are only recorded for carts that are already tracked.
     */
    public static void record(ServerLevel level, ServerPod sub, double bank, double dip) {
        // Leave truly-flat carts un-tracked so non-banked rides stream nothing.
        if (Math.abs(bank) < 1e-4 && Math.abs(dip) < 1e-4 && !SERVER.containsKey(sub.id())) return;
        // The entry keeps the level from its first record. Later records update only the values
        // and the timestamp.
        Entry e = SERVER.computeIfAbsent(sub.id(), id -> new Entry(level));
        e.bank = (float) bank;
        e.dip = (float) dip;
        e.tick = level.getGameTime();
    }

    /**
     * Every other server tick, sends each tracked cart's bank + dip when a value moved, sends 0 for carts
     * idle longer than {@link #STALE_TICKS}, and stops tracking carts once they are level.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on even server ticks only. At 20 ticks per second, that is at most 10 sends per
            // cart per second.
            if (server.getTickCount() % 2 != 0) return;
            if (SERVER.isEmpty()) return;
            Iterator<Map.Entry<UUID, Entry>> it = SERVER.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Entry> me = it.next();
                Entry e = me.getValue();
                try {
                    // Example: last recorded at game tick 100. At tick 110 the cart is still live
                    // (10 is not > 10); at tick 112 it is stale.
                    boolean stale = e.level.getGameTime() - e.tick > STALE_TICKS;
                    float bank = stale ? 0f : e.bank;
                    float dip = stale ? 0f : e.dip;
                    if (Float.isNaN(e.sentBank)
                            || Math.abs(bank - e.sentBank) > SEND_EPS || Math.abs(dip - e.sentDip) > SEND_EPS
                            || (bank == 0f && dip == 0f && (e.sentBank != 0f || e.sentDip != 0f))) {
                        PacketSend.sendToPlayersInDimension(e.level, new BankPayload(me.getKey(), bank, dip));
                        e.sentBank = bank;
                        e.sentDip = dip;
                    }
                    // Keep tracking while still banked; drop once we've streamed the "level out" 0.
                    if (bank == 0f && dip == 0f) it.remove();
                } catch (Throwable t) {
                    // The iterator's remove is used because entries are dropped while iterating
                    // the map.
                    it.remove(); // never let one bad cart break the tick
                }
            }
        });
    }

    public static void registerPayload(PacketSetup reg) {
        reg.playToClient(BankPayload.TYPE, BankPayload.STREAM_CODEC, BobsledBankSync::handleClient);
    }

    // ---------- client ----------

    /**
     * uuid -> {bank, dip} target radians from the server.
     */
    private static final Map<UUID, float[]> CLIENT_TARGET = new ConcurrentHashMap<>();
    /**
     * The eased radians currently applied to the render.
     */
    private static final Map<UUID, float[]> CLIENT_DRAWN = new ConcurrentHashMap<>();
    /**
     * The {bank, dip} a cart eases back to when it leaves the bobsled (no un-bank snap).
     */
    private static final float[] NONE = {0f, 0f};
    /**
     * Per-cart timestamp of the last eased render frame (for time-based smoothing).
     */
    private static final Map<UUID, Long> CLIENT_TIME = new ConcurrentHashMap<>();
    private static final float BANK_TAU = 0.18f;           // render easing time constant for bank (s)
    private static final float DIP_TAU = 0.3f;             // dip eases a touch slower than bank

    private static void handleClient(BankPayload payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Leaving the bobsled (both ~0): drop the live target so render eases back to level.
            // An initial packet that happens to be level is simply covered by NONE, so we never snap un-banked.
            if (payload.bank() == 0f && payload.dip() == 0f) CLIENT_TARGET.remove(payload.cart());
            else CLIENT_TARGET.put(payload.cart(), new float[]{payload.bank(), payload.dip()});
            // Past 512 targets, every target and timestamp is cleared. CLIENT_DRAWN is kept, so
            // every cart eases back to level through renderBank.
            if (CLIENT_TARGET.size() > 512) {
                CLIENT_TARGET.clear();
                CLIENT_TIME.clear();
            }
        });
    }

    /**
     * The eased bank + dip the render should apply (0 for un-banked carts).
     */
    public static float currentBank(UUID cart) {
        // NONE is shared and must never be written. renderBank writes only into its own array.
        return CLIENT_DRAWN.getOrDefault(cart, NONE)[0];
    }

    public static float currentDip(UUID cart) {
        return CLIENT_DRAWN.getOrDefault(cart, NONE)[1];
    }

    /**
     * Eases one cart's drawn {bank, dip} toward its target in real render time, and returns the eased
     * bank. When the target is {@code NONE} (not banked) the values fall to 0 and the entry is dropped,
     * so an un-banked cart returns 0 without allocating.
     */
    public static float renderBank(UUID cart) {
        // t may be the shared NONE array, so it is only ever read.
        float[] t = CLIENT_TARGET.getOrDefault(cart, NONE);
        float[] cur = CLIENT_DRAWN.get(cart);
        // With no drawn state and no target there is nothing to ease. This path allocates nothing.
        if (cur == null && t == NONE) return 0f;
        if (cur == null) cur = new float[2];
        long nowNs = System.nanoTime();
        Long last = CLIENT_TIME.put(cart, nowNs);
        // The first frame assumes 16 ms. Gaps are clamped to 0..0.1 s so a stall cannot jump the
        // value all the way to the target.
        float dt = (last == null) ? 0.016f : Math.max(0f, Math.min(0.1f, (nowNs - last) / 1_000_000_000f));
        for (int i = 0; i < 2; i++) {
            float tau = (i == 0) ? BANK_TAU : DIP_TAU; // bank, then dip
            // Example: dt 0.016 and tau 0.18 give k ≈ 0.085, so each frame closes about 8.5% of
            // the remaining gap.
            float k = dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / tau);
            float v = cur[i] + (t[i] - cur[i]) * k;
            // Snapping to exactly 0 only when the target is 0 lets the removal test below become
            // true. Non-finite values are also reset to 0.
            if (!Float.isFinite(v) || (Math.abs(v) < 1e-4f && t[i] == 0f)) v = 0f;
            cur[i] = v;
        }
        // Entries are dropped only once both values reach 0 and no live target exists. An eased
        // cart keeps its state until it has levelled out.
        if (cur[0] == 0f && cur[1] == 0f && t == NONE) {
            CLIENT_DRAWN.remove(cart);
            CLIENT_TIME.remove(cart);
            return 0f;
        }
        CLIENT_DRAWN.put(cart, cur);
        return cur[0];
    }

    public record BankPayload(UUID cart, float bank, float dip) implements CustomPacketPayload {

        public static final Type<BankPayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("sampcoasters", "bobsled_bank"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BankPayload> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, BankPayload::cart,
                ByteBufCodecs.FLOAT, BankPayload::bank,
                ByteBufCodecs.FLOAT, BankPayload::dip,
                BankPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
