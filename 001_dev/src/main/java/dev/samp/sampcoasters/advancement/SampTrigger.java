/*
 * Implements an advancement criterion trigger that matches on an event name, an optional exact key
 * and an optional inclusive minimum value. The game adds and removes listeners per
 * PlayerAdvancements. trigger looks up that player's set, collects each listener whose Conditions
 * match, and then runs them. Conditions are read from advancement data through CODEC.
 */
package dev.samp.sampcoasters.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.ValidationContextSource;

import org.jetbrains.annotations.Nullable;

/**
 * An advancement trigger keyed by event name, with an optional key and minimum value.
 */
public final class SampTrigger implements CriterionTrigger<SampTrigger.Conditions> {
    /**
     * Empty sets are removed, so this map only holds trackers that have at least one listener.
     */
    private final Map<PlayerAdvancements, Set<Listener<Conditions>>> listeners = new HashMap<>();

    @Override
    public void addPlayerListener(PlayerAdvancements advancements, Listener<Conditions> listener) {
        // A listener added twice is kept once, because each tracker's listeners are held in a set.
        this.listeners.computeIfAbsent(advancements, ignored -> new HashSet<>()).add(listener);
    }

    @Override
    public void removePlayerListener(PlayerAdvancements advancements, Listener<Conditions> listener) {
        Set<Listener<Conditions>> set = this.listeners.get(advancements);
        if (set != null) {
            set.remove(listener);
            // Dropping the emptied set lets trigger's null check also cover the no-listener case.
            if (set.isEmpty()) this.listeners.remove(advancements);
        }
    }

    @Override
    public void removePlayerListeners(PlayerAdvancements advancements) {
        this.listeners.remove(advancements);
    }

    @Override
    public Codec<Conditions> codec() {
        return Conditions.CODEC;
    }

    /** The event fired: {@code key} names what (an anchor mode, say); {@code value} measures it. */
    public void trigger(ServerPlayer player, String event, @Nullable String key, double value) {
        PlayerAdvancements advancements = player.getAdvancements();
        Set<Listener<Conditions>> set = this.listeners.get(advancements);
        if (set == null || set.isEmpty()) return;

        // Matches are collected first and run afterwards, because running a listener can grant a
        // criterion and remove listeners from this same set mid-iteration.
        List<Listener<Conditions>> hits = null;
        for (Listener<Conditions> listener : set) {
            if (listener.trigger().matches(event, key, value)) {
                // Created only on the first match, so a non-matching event allocates nothing.
                if (hits == null) hits = new ArrayList<>();
                hits.add(listener);
            }
        }
        if (hits != null) {
            for (Listener<Conditions> listener : hits) listener.run(advancements);
        }
    }

    /**
     * @param key exact match when present
     * @param min the level crossing: at least this
     */
    public record Conditions(String event, Optional<String> key, Optional<Double> min)
        implements CriterionTriggerInstance {
        /**
         * "event" is required, while "key" and "min" may be absent and then decode as
         * Optional.empty, which matches anything.
         */
        public static final Codec<Conditions> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("event").forGetter(Conditions::event),
            Codec.STRING.optionalFieldOf("key").forGetter(Conditions::key),
            Codec.DOUBLE.optionalFieldOf("min").forGetter(Conditions::min))
            .apply(i, Conditions::new));

        /**
         * For example, event "drop" with min 10.0 matches a value of 12.5 or exactly 10.0 but not
         * 9.0. A present key is compared case-sensitively with equals, so it never matches a null
         * key.
         */
        public boolean matches(String event, @Nullable String key, double value) {
            return this.event.equals(event)
                && (this.key.isEmpty() || this.key.get().equals(key))
                && (this.min.isEmpty() || value >= this.min.get());
        }

        /**
         * Left empty: the conditions hold only a string, an optional string and an optional
         * number, with nothing further to validate.
         */
        @Override
        public void validate(ValidationContextSource context) {
        }
    }
}
