// Stand-in for Minecraft's renderpearl GpuDevice: the render device.
package com.mojang.renderpearl.api.device;

public interface GpuDevice {
    DeviceInfo getDeviceInfo();
}
