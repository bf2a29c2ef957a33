// Stand-in for Minecraft's blaze3d GpuDevice: the render device.
package com.mojang.blaze3d.systems;

public interface GpuDevice {
    DeviceInfo getDeviceInfo();
}
