/*
 * Checks the bug-report output in three places. Client start must print an info block to standard
 * error. A debug crash report must gain a SampCoasters section that lists changed settings.
 * CoasterDiag must write a problem to its log file once, drop a quick repeat, and list the problem
 * in the crash section's recent problems.
 */
package dev.samp.sampcoasters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class BugReportTest extends PodTestBase {
    @Test
    void startupLinesAndCrashSectionNameVersionsAndChangedSettings() throws IOException {
        // System.err is swapped for a buffer and restored in finally, so the startup lines are
        // captured without leaving the redirect in place for later tests.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Minecraft.getInstance());
        } finally {
            System.setErr(err);
        }
        String log = out.toString();
        assertTrue(log.contains("---- info for bug reports (client) ----") && log.contains("SampCoasters 1.4.0 on Minecraft ")
            && log.contains("Related mods: ") && log.contains("Changed settings: ") && log.contains("Report problems at "), log);

        // A setting is changed first, so the crash section has a changed-settings line to show;
        // the finally block resets it.
        run("/sampcoasters config maxBalloonPayloadMass 64");
        try {
            // The debug crash's report holds the section hooks/report/CrashReportSection adds to every system report.
            String crashed = run("crash");
            // The crash output ends with a six-character marker followed by the report path; the
            // text after the last marker is read as the file.
            String report = Files.readString(Path.of(crashed.substring(crashed.lastIndexOf("#@!@# ") + 6).strip()));
            assertTrue(report.contains("Description: Manually triggered debug crash")
                && report.contains("\tSampCoasters: \n\t\tSampCoasters 1.4.0 on Minecraft ") && report.contains("\t\tPhysics library: ")
                && report.contains("\t\tChanged settings: maxBalloonPayloadMass=64.0"), report);
        } finally {
            // The restart runs before the reset, whether or not the assertions passed.
            restart();
            run("/sampcoasters config maxBalloonPayloadMass reset");
        }
    }

    @Test
    void diagLogKeepsProblemsForTheFileAndTheCrashSection() throws IOException {
        // A live thread with the watchdog's name must already exist.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SampCoasters Hang Watchdog") && t.isAlive()));
        CoasterDiag.log("bug report test", new IllegalStateException("boom"));
        // A second problem logged right after the first; the checks below expect it in neither the
        // file nor the recent list.
        CoasterDiag.log("bug report test", new IllegalStateException("again"));
        String file = Files.readString(Path.of(".sampcoasters/coaster_diag.log"));
        assertTrue(file.contains("] bug report test") && file.contains("java.lang.IllegalStateException: boom"), file);
        assertTrue(!file.contains("again"), "a repeat within 30 s is dropped");
        // The crash section must show a recent-problems heading followed by an indented entry.
        assertTrue(BugReportInfo.crashSection().contains("Recent problems:\n\t\t  "));
        assertEquals(1, CoasterDiag.recent().stream().filter(l -> l.contains("bug report test (java.lang.IllegalStateException: boom)")).count());
    }
}
