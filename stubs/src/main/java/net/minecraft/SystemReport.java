// Stand-in for Minecraft's SystemReport: named details about the running system, part of crash reports.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemReport {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void setDetail(String name, String value) { entries.put(name, value); }
}
