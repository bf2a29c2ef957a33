// Stand-in for Fabric API's ClientSendMessageEvents: asked before the client sends a typed command to the server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientSendMessageEvents {
    /** A command (without its slash) is sent only if every listener allows it. */
    public static final Event<AllowCommand> ALLOW_COMMAND = EventFactory.createArrayBacked(AllowCommand.class,
        listeners -> command -> {
            for (AllowCommand l : listeners) if (!l.allowSendCommandMessage(command)) return false;
            return true;
        });

    private ClientSendMessageEvents() {}

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }
}
