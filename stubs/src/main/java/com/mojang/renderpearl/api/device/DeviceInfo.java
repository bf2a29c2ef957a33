// Stand-in for Minecraft's renderpearl DeviceInfo: what the render device reports.
package com.mojang.renderpearl.api.device;

public interface DeviceInfo {
    String name();

    String vendorName();

    String backendName();

    String driverInfo();
}
