// Stand-in for Minecraft's blaze3d GpuDevice: the render device (the newer renderpearl type, seen from blaze3d).
package com.mojang.blaze3d.systems;

public interface GpuDevice extends com.mojang.renderpearl.api.device.GpuDevice {
    @Override
    DeviceInfo getDeviceInfo();
}
