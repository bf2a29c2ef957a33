// Stand-in for Minecraft's SystemReport: named details about the running system, part of crash reports; it starts
// with the game version, the system, Java and memory.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class SystemReport {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public SystemReport() {
        setDetail("Minecraft Version", FabricLoader.getInstance().getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString());
        setDetail("Operating System", System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ") version " + System.getProperty("os.version"));
        setDetail("Java Version", System.getProperty("java.version") + ", " + System.getProperty("java.vendor"));
        setDetail("Java VM Version", System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.info") + "), " + System.getProperty("java.vm.vendor"));
        Runtime rt = Runtime.getRuntime();
        setDetail("Memory", rt.freeMemory() + " bytes (" + (rt.freeMemory() >> 20) + " MiB) / " + rt.totalMemory() + " bytes ("
            + (rt.totalMemory() >> 20) + " MiB) up to " + rt.maxMemory() + " bytes (" + (rt.maxMemory() >> 20) + " MiB)");
        setDetail("CPUs", String.valueOf(rt.availableProcessors()));
    }

    public void setDetail(String name, String value) { entries.put(name, value); }

    /** The details as the crash report lists them, one tab in. */
    public void appendToCrashReportString(StringBuilder out) {
        out.append("-- System Details --\nDetails:\n");
        entries.forEach((name, value) -> out.append('\t').append(name).append(": ").append(value).append('\n'));
    }
}
