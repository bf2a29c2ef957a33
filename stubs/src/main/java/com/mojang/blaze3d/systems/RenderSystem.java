// Stand-in for Minecraft's RenderSystem: without a window no render device is ever created.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static GpuDevice tryGetDevice() {
        return null;
    }
}
