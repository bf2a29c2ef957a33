// Stand-in for Minecraft's CrashReport: a crash's description, its exception and the system report, written as the
// text file the game saves under crash-reports/.
package net.minecraft;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final SystemReport systemReport = new SystemReport();
    private Path saveFile;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public String getTitle() { return title; }
    public Throwable getException() { return exception; }
    public SystemReport getSystemReport() { return systemReport; }
    public Path getSaveFile() { return saveFile; }

    public String getFriendlyReport() {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        // Unlike the game's report, there is no comment line under the header and no crash-detail
        // sections, only the stack trace and the system details.
        StringBuilder out = new StringBuilder("---- Minecraft Crash Report ----\n\n");
        out.append("Time: ").append(ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z"))).append('\n');
        out.append("Description: ").append(title).append("\n\n").append(trace).append("\n\n");
        out.append("A detailed walkthrough of the error, its code path and all known details is as follows:\n");
        out.append("-".repeat(87)).append("\n\n");
        systemReport.appendToCrashReportString(out);
        return out.toString();
    }

    public boolean saveToFile(Path file) {
        if (saveFile != null) return false;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, getFriendlyReport(), StandardCharsets.UTF_8);
            saveFile = file;
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
