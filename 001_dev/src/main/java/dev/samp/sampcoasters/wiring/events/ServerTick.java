/*
 * Server tick event holding the server. Pre and Post add no state; their type alone tells which
 * side of a tick it marks.
 */
package dev.samp.sampcoasters.wiring.events;

import net.minecraft.server.MinecraftServer;

/** Server tick event, fired before and after a tick. */
public class ServerTick extends GameMoment {
    private final MinecraftServer server;

    public ServerTick(MinecraftServer s) { this.server = s; }

    public MinecraftServer getServer() { return server; }

    public static class Pre extends ServerTick { public Pre(MinecraftServer s) { super(s); } }
    public static class Post extends ServerTick { public Post(MinecraftServer s) { super(s); } }
}
