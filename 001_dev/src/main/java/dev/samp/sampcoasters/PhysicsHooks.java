package dev.samp.sampcoasters;

import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.api.PodWorld;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * Starts the shared engine, hands it this mod's issue tracker and keeps the
 * physics status for bug reports.
 */
public final class PhysicsHooks implements ModInitializer {

	@Override
	public void onInitialize() {
		// The engine starts before any hooks or status are read from it.
		PodWorld.start();

		// Lets the engine name this mod's issue tracker.
		EngineHooks.issues = BugReportInfo::issues;

		// The status is read now and again when a server starts, so reports show the status after
		// startup.
		BugReportInfo.physics = EngineHooks.physicsStatus;
		ServerLifecycleEvents.SERVER_STARTED.register(server -> BugReportInfo.physics = EngineHooks.physicsStatus);
	}
}
