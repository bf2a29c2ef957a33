// Stand-in for Minecraft's blaze3d DeviceInfo: what the render device reports.
package com.mojang.blaze3d.systems;

public interface DeviceInfo {
    String name();

    String vendorName();

    String backendName();

    String driverInfo();
}
