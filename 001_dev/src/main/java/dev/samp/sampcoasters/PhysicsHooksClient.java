/*
 * Hands the physics engine this mod's client-side behaviour at client start: three EngineHooks
 * fields receive method references for the seat eye position, cart break effects and bank
 * rendering, and a coaster layer is added to pod rendering.
 */
package dev.samp.sampcoasters;

import dev.samp.sampcoasters.client.cart.CoasterCartBreakParticles;
import dev.samp.sampcoasters.client.cart.CoasterPodLayer;
import dev.samp.sampcoasters.client.cart.CoasterRideView;
import dev.samp.sampcoasters.track.effector.BobsledBankSync;
import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.api.PodRendering;

import net.fabricmc.api.ClientModInitializer;

/** Hands the engine this mod's client-side hooks. */
public final class PhysicsHooksClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		// Each assignment replaces whatever hook that field held before.
		EngineHooks.seatEye = CoasterRideView::seatEye;

		EngineHooks.breakEffect = CoasterCartBreakParticles::spawnBreak;

		EngineHooks.renderBank = BobsledBankSync::renderBank;

		PodRendering.addLayer(new CoasterPodLayer());
	}
}
