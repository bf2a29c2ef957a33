/*
 * Supplies Create Display Link readouts for the coaster anchorpoint block: a station state line, a
 * boarding progress value and several integer counters read from the anchorpoint's StationBoard.
 * register() must run to create each source, add it to Create's display-source registry and bind
 * it to the anchorpoint block entity type; until then the public fields stay null. Every readout
 * first goes through anchor(), which accepts the link only when the source block is an anchorpoint
 * working in the needed mode. Otherwise the line reads as a translated missing-station or
 * missing-sensor message. Values are taken at the level's current game time.
 */
package dev.samp.sampcoasters.display;

import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.api.registry.CreateRegistries;
import com.zurrtum.create.content.redstone.displayLink.DisplayLinkContext;
import com.zurrtum.create.content.redstone.displayLink.source.NumericSingleLineDisplaySource;
import com.zurrtum.create.content.redstone.displayLink.source.PercentOrProgressBarDisplaySource;
import com.zurrtum.create.content.redstone.displayLink.source.SingleLineDisplaySource;
import com.zurrtum.create.content.redstone.displayLink.target.DisplayTargetStats;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.effector.StationBoard;
import dev.samp.sampcoasters.track.effector.section.PoweredSection;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * <p>Display Link readouts for the anchorpoint block.
 */
public final class CoasterDisplaySources {
    /**
     * Null until register() assigns it. add() needs the anchorpoint block entity type through
     * get(), so these can only be filled once register() runs.
     */
    public static DisplaySource STATION_STATUS;
    public static DisplaySource BOARDING_PROGRESS;
    public static DisplaySource RIDES;
    public static DisplaySource RIDERS;
    public static DisplaySource TOP_SPEED;
    public static DisplaySource SENSOR_COUNT;
    public static DisplaySource SENSOR_SPEED;

    private CoasterDisplaySources() {}

    /**
     * Registers the sources under sampcoasters:id.
     */
    public static void register() {
        // Each id becomes sampcoasters:<id>, e.g. rides_dispatched; the field name need not match
        // the id.
        STATION_STATUS = add("station_status", new StationStatus());
        BOARDING_PROGRESS = add("boarding_progress", new BoardingProgress());
        // Of the station counters, only riders uses now, which it passes to StationBoard::riders;
        // the others ignore it.
        RIDES = add("rides_dispatched", new Counter(AnchorMode.STATION, (b, now) -> b.rides()));
        RIDERS = add("riders", new Counter(AnchorMode.STATION, StationBoard::riders));
        // Speeds are rounded to the nearest whole number, e.g. 7.5 shows as 8.
        TOP_SPEED = add("top_speed", new Counter(AnchorMode.STATION, (b, now) -> Math.round(b.topSpeed())));
        // Sensor counters also read stationBoard(), but only for anchors that anchor() accepts in
        // SENSOR mode.
        SENSOR_COUNT = add("sensor_count", new Counter(AnchorMode.SENSOR, (b, now) -> b.passed()));
        SENSOR_SPEED = add("sensor_speed", new Counter(AnchorMode.SENSOR, (b, now) -> Math.round(b.lastSpeed())));
    }

    /** <p>Registers the source and binds it to the anchorpoint block entity. */
    private static DisplaySource add(String id, DisplaySource source) {
        Registry.register(CreateRegistries.DISPLAY_SOURCE,
            Identifier.fromNamespaceAndPath("sampcoasters", id), source);
        // This binding lets a Display Link placed on an anchorpoint offer this source.
        // COASTER_ANCHORPOINT_BE must already be resolvable when this runs.
        DisplaySource.BY_BLOCK_ENTITY.add(SampCoastersBlocks.COASTER_ANCHORPOINT_BE.get(), source);
        return source;
    }

    /* <p>We resolve the source only when it is an anchorpoint whose effector or a powered section has this mode */
    private static CoasterAnchorpointBlockEntity anchor(DisplayLinkContext context, AnchorMode mode) {
        // Any other block entity, or none, yields null, so the caller shows the missing line.
        if (!(context.getSourceBlockEntity() instanceof CoasterAnchorpointBlockEntity a)) {
            return null;
        }
        // The anchor's own effector mode is checked first. For example, a SENSOR anchor asked for
        // STATION then falls through to its powered sections.
        if (a.effectorMode() == mode) {
            return a;
        }
        // One powered section with the mode is enough. With an empty section list, only the
        // effector check counts.
        for (PoweredSection s : a.poweredSections()) {
            if (s.mode() == mode) {
                return a;
            }
        }
        return null;
    }

    /**
     * Any mode other than SENSOR gets the station key.
     */
    private static MutableComponent missing(AnchorMode mode) {
        return net.minecraft.network.chat.Component.translatable(
            mode == AnchorMode.SENSOR ? "sampcoasters.display.no_sensor" : "sampcoasters.display.no_station");
    }

    /**
     * <p>Counters read one integer off the anchorpoint's board.
     */
    interface Stat {
        /**
         * now is the level's game time, so a stat can depend on the current tick.
         */
        int get(StationBoard board, long now);
    }

    /** <p>The station's one-line state word. */
    static final class StationStatus extends SingleLineDisplaySource {
        @Override
        protected MutableComponent provideLine(DisplayLinkContext context, DisplayTargetStats stats) {
            CoasterAnchorpointBlockEntity a = anchor(context, AnchorMode.STATION);
            if (a == null) {
                return missing(AnchorMode.STATION);
            }
            // Game time is read once, so state() and both secondsLeft() calls see the same tick.
            long now = context.level().getGameTime();
            StationBoard b = a.stationBoard();
            return switch (b.state(now)) {
                case EMPTY -> net.minecraft.network.chat.Component.translatable("sampcoasters.display.status.empty");
                case WAITING_SIGNAL -> net.minecraft.network.chat.Component.translatable("sampcoasters.display.status.signal");
                case DEPARTING -> net.minecraft.network.chat.Component.translatable("sampcoasters.display.status.departing");
                // A positive countdown shows its seconds, e.g. 3. At 0 or below, the plain
                // boarding word shows instead.
                case BOARDING -> b.secondsLeft(now) > 0
                    ? net.minecraft.network.chat.Component.translatable("sampcoasters.display.status.countdown", b.secondsLeft(now))
                    : net.minecraft.network.chat.Component.translatable("sampcoasters.display.status.boarding");
            };
        }

        @Override
        public boolean allowsLabeling(DisplayLinkContext context) { return true; }

        /**
         * Refreshes every 10 ticks, twice as often as the counters.
         */
        @Override
        public int getPassiveRefreshTicks() { return 10; }
    }

    /** <p>The station's boarding progress as a percentage or progress bar. */
    static final class BoardingProgress extends PercentOrProgressBarDisplaySource {
        @Override
        protected Float getProgress(DisplayLinkContext context) {
            CoasterAnchorpointBlockEntity a = anchor(context, AnchorMode.STATION);
            // Returns null, not a missing line, when no station anchor is linked.
            return a == null ? null : a.stationBoard().progress(context.level().getGameTime());
        }

        /** The bar is shown unless the source config's "Mode" is 0. */
        @Override
        protected boolean progressBarActive(DisplayLinkContext context) {
            // A config without Mode reads as 0, so an unconfigured link shows no bar.
            return context.sourceConfig().getIntOr("Mode", 0) != 0;
        }

        @Override
        public boolean allowsLabeling(DisplayLinkContext context) { return true; }

        @Override
        public int getPassiveRefreshTicks() { return 10; }
    }

    /** <p>A plain number off the anchorpoint's board as a one-line readout. */
    static final class Counter extends NumericSingleLineDisplaySource {
        /**
         * Decides which anchors anchor() accepts and which missing line shows.
         */
        private final AnchorMode mode;
        private final Stat stat;

        Counter(AnchorMode mode, Stat stat) {
            this.mode = mode;
            this.stat = stat;
        }

        @Override
        protected MutableComponent provideLine(DisplayLinkContext context, DisplayTargetStats stats) {
            CoasterAnchorpointBlockEntity a = anchor(context, mode);
            if (a == null) {
                return missing(mode);
            }
            // String.valueOf gives plain literal text with no formatting or units, e.g. 42 shows
            // as 42.
            return net.minecraft.network.chat.Component.literal(
                String.valueOf(stat.get(a.stationBoard(), context.level().getGameTime())));
        }

        @Override
        public boolean allowsLabeling(DisplayLinkContext context) { return true; }

        /**
         * Counters refresh every 20 ticks, half as often as the status and progress readouts.
         */
        @Override
        public int getPassiveRefreshTicks() { return 20; }
    }
}
