package dev.samp.sampphysics.fabric;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.client.ClientInbox;
import dev.samp.sampphysics.grid.ClientPodGrid;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.render.RenderCommand;
import dev.samp.sampphysics.render.RenderRules;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;

public final class ClientEntry implements ClientModInitializer {

	// A phase of the end-of-tick event that runs after the default one.
	private static final Identifier AFTER_MODS = Engine.idOf("after_mods");

	@Override
	public void onInitializeClient() {
		RenderRules.checkOlderRenderers();
		ClientInbox.listen();
		// /sampphysics render is answered on the client and not sent to the server.
		ClientSendMessageEvents.ALLOW_COMMAND.register(command -> !RenderCommand.answer(command));

		// Ends the pod grid's tick after the other end-of-tick listeners.
		ClientTickEvents.END_CLIENT_TICK.addPhaseOrdering(Event.DEFAULT_PHASE, AFTER_MODS);
		ClientTickEvents.END_CLIENT_TICK.register(AFTER_MODS, mc -> {
			// With no level loaded there is no grid to tick.
			if (mc.level == null) return;
			var pods = PodGrid.forLevel(mc.level);
			// Grids that are not client grids are left alone.
			if (pods instanceof ClientPodGrid active) active.endOfTick();
		});
	}

}
