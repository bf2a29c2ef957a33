// Stand-in for Minecraft's blaze3d DeviceInfo: what the render device reports (the renderpearl type, seen from blaze3d).
package com.mojang.blaze3d.systems;

public interface DeviceInfo extends com.mojang.renderpearl.api.device.DeviceInfo {
}
