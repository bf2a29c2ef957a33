/*
 * Checks the Create display sources the mod registers on the coaster anchorpoint block entity,
 * both by calling a source directly through line and by reading what a real Display Link in the
 * world has stored. The station's board is driven by hand through hold, dispatch and arrive, and
 * in sensor mode through sensorPass, with the sources' text checked after each step. Switching the
 * anchor to sensor mode makes the station sources answer "No station" again.
 */
package dev.samp.sampcoasters.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zurrtum.create.AllItems;
import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.api.registry.CreateRegistries;
import com.zurrtum.create.content.redstone.displayLink.DisplayLinkContext;
import com.zurrtum.create.content.redstone.displayLink.target.DisplayTargetStats;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.effector.StationBoard;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class DisplaySourcesTest extends PodTestBase {
    /**
     * AT is the anchorpoint being read; LINK is the block east of TARGET, where the link ends up
     * when placed on TARGET's east face.
     */
    static final BlockPos AT = new BlockPos(10, 63, 10), TARGET = new BlockPos(10, 63, 20), LINK = new BlockPos(11, 63, 20);

    /** What a Display Link reading the anchorpoint through the source shows on a 16-column line. */
    static String line(String source, CompoundTag config) {
        DisplaySource s = CreateRegistries.DISPLAY_SOURCE.getValue(Identifier.fromNamespaceAndPath("sampcoasters", source));
        // A fresh context on each call against a target of one 16-column line; only the first line
        // of text is returned.
        return s.provideText(new DisplayLinkContext(level(), AT, config), new DisplayTargetStats(1, 16)).getFirst().getString();
    }

    static String line(String source) {
        return line(source, new CompoundTag());
    }

    /** The lines the Display Link last read, as `block` prints them. */
    static boolean linkShows(String line) {
        // Matches only when the link's stored lines hold exactly this one line.
        return run("block " + xyz(LINK)).contains("Lines=[\"" + line + "\"]");
    }

    @Test
    void anchorpointSourcesShowTheBoard() {
        // A Display Link selects the anchorpoint, is placed on the east face of another one and reads its first source.
        place(AT, TARGET);
        hold(AllItems.DISPLAY_LINK, 1);
        // The first use selects AT as the link's source; the second places the link against
        // TARGET.
        use(AT);
        use(TARGET, "east");
        run("tick 20");
        assertTrue(linkShows("No station"));
        CoasterAnchorpointBlockEntity anchor = (CoasterAnchorpointBlockEntity) level().getBlockEntity(AT);
        // station_status comes first in this order, which is why the link reads "No station"
        // above.
        assertEquals(List.of("station_status", "boarding_progress", "rides_dispatched", "riders", "top_speed", "sensor_count", "sensor_speed"),
            DisplaySource.BY_BLOCK_ENTITY.get(SampCoastersBlocks.COASTER_ANCHORPOINT_BE.get()).stream()
                .map(s -> CreateRegistries.DISPLAY_SOURCE.getKey(s).getPath()).toList());
        assertEquals("No station", line("riders"));
        assertEquals("No sensor", line("sensor_count"));
        assertEquals("", line("boarding_progress"));

        // A station holding a cart of 2 riders for a 60-tick dwell.
        anchor.setEffector(AnchorMode.STATION, 100);
        StationBoard board = anchor.stationBoard();
        long now = level().getGameTime();
        // At tick now, started at now, a 60-tick dwell is 3 s left; re-held 30 ticks later it is
        // half over, hence 50%.
        board.hold(now, now, 60, 2);
        assertEquals("Departing in 3s", line("station_status"));
        assertEquals("2", line("riders"));
        run("tick 30");
        board.hold(now + 30, now, 60, 2);
        assertEquals("50%", line("boarding_progress"));
        CompoundTag bar = new CompoundTag();
        // Mode 1 draws a bar of full-block characters in place of the percentage.
        bar.putInt("Mode", 1);
        assertTrue(line("boarding_progress", bar).contains("\u2588"));
        board.dispatch(now + 30);
        board.arrive(12.5f);
        assertEquals("Departing", line("station_status"));
        assertEquals("1", line("rides_dispatched"));
        // The arrival speed of 12.5 is shown rounded to 13.
        assertEquals("13", line("top_speed"));
        run("tick 60");
        // After the 60-tick dwell the link's own reading of the station shows "Empty".
        assertTrue(linkShows("Empty"));
        assertEquals("0", line("riders"));

        anchor.setEffector(AnchorMode.SENSOR, 100);
        board.sensorPass(7f);
        board.sensorPass(8.6f);
        // Two passes give a count of 2; the speed shown, 9, is 8.6 rounded.
        assertEquals("2", line("sensor_count"));
        assertEquals("9", line("sensor_speed"));
        assertEquals("No station", line("top_speed"));

        // A right click on the link opens its screen; picking the sensor count there makes the link read it.
        use(LINK, "east");
        assertTrue(run("screen").contains("sampcoasters:sensor_count\n"));
        // Picking the sensor count on the link's screen switches its source, and one tick later
        // the link shows that count.
        run("click sampcoasters:sensor_count");
        run("tick 1");
        assertTrue(linkShows("2"));
    }
}
