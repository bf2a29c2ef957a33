/*
 * Wraps a vanilla double range read from a command string, so pick arguments can test distances
 * against optional bounds and reject ranges that have a bound below zero.
 */
package dev.samp.sampphysics.commands.pick;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.advancements.predicates.MinMaxBounds;

/** A parsed double range with optional min and max bounds. */
record Range(MinMaxBounds.Doubles bounds) {
    /**
     * True when either bound is present and negative; an open bound never counts.
     */
    boolean belowZero() {
        return this.bounds.bounds().min().filter(m -> m < 0.0).isPresent()
            || this.bounds.bounds().max().filter(m -> m < 0.0).isPresent();
    }

    /**
     * With squared set, value is taken as a squared distance and checked against the squared
     * bounds, e.g. range ..5 accepts 16 because 16 ≤ 25.
     */
    boolean holds(double value, boolean squared) {
        return squared ? this.bounds.matchesSqr(value) : this.bounds.matches(value);
    }

    static Range read(StringReader input) throws CommandSyntaxException {
        return new Range(MinMaxBounds.Doubles.fromReader(input));
    }
}
