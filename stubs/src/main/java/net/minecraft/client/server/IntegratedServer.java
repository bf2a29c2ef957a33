// Stand-in for Minecraft's IntegratedServer: the single-player server, run in the client's process.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Path worldFolder, Minecraft minecraft) {
        super(worldFolder);
        this.minecraft = minecraft;
    }
}
