/*
 * Connects Fabric server events to the coaster handlers. Each lambda wraps the raw callback
 * arguments in one snapshot record from the wiring events package and passes that same record to
 * several handlers in a fixed order, so the order of calls inside a lambda decides which handler
 * acts first. Deferred server work is drained at the end of every tick and cleared when the server
 * stops. Each call to register() subscribes every listener once more, so calling it a second time
 * would run each handler twice per event.
 */
package dev.samp.sampcoasters;

import dev.samp.sampcoasters.balloon.BalloonEvents;
import dev.samp.sampcoasters.balloon.BalloonPopInteraction;
import dev.samp.sampcoasters.balloon.BalloonWrenchPickupInteraction;
import dev.samp.sampcoasters.rivet.RivetEvents;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBreakHandler;
import dev.samp.sampcoasters.track.anchor.ManagedFakeTrackInteractionBlock;
import dev.samp.sampcoasters.track.cart.CoasterCartChainLinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartShearUnlinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkHooks;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkSync;
import dev.samp.sampcoasters.track.graph.CoasterPathPodHooks;
import dev.samp.sampcoasters.track.graph.CoasterPathSync;
import dev.samp.sampcoasters.wiring.events.BlockClick;
import dev.samp.sampcoasters.wiring.events.BlockMoment;
import dev.samp.sampcoasters.wiring.events.ChunkMoment;
import dev.samp.sampcoasters.wiring.events.PlayerMoment;
import dev.samp.sampcoasters.wiring.events.ServerTick;
import dev.samp.sampcoasters.wiring.events.WorldMoment;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Subscribes the event listener methods to Fabric API events.
 *
 * <p>Each listener gets its values from an event snapshot record.
 */
public final class CoasterFabricEventBridge {

	private CoasterFabricEventBridge() {
	}

	public static void register() {
		// Drops whatever ServerDeferred still holds once the server has stopped; the tick listener
		// below is what normally empties it.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> ServerDeferred.clear());

		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Deferred work runs first in the same END_SERVER_TICK callback, before the tick
			// snapshot is built and before the path-pod, balloon and rivet hooks run.
			ServerDeferred.drain();
			var post = new ServerTick.Post(server);
			CoasterPathPodHooks.onServerTickPost(post);
			BalloonEvents.onServerTickPost(post);
			RivetEvents.onServerTickPost(post);
		});

		// Right-click on a block. Routes across the handlers that cancel/consume it.
		UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
			// Fabric calls this once per hand, so returning PASS for the off hand makes each
			// right-click handled only by its main-hand call; hits that are not block hits also
			// pass straight through.
			if (hand != InteractionHand.MAIN_HAND || !(hitResult instanceof BlockHitResult bhr)) {
				return InteractionResult.PASS;
			}
			// Priority chain: a handler runs only if no earlier one canceled the event. For
			// example, if the fake-track block cancels, the chain-link, shear, wrench and
			// balloon-pop handlers never see the click.
			var e = new BlockClick.RightClick(player, level, bhr.getBlockPos(), hand, bhr.getDirection());
			ManagedFakeTrackInteractionBlock.onRightClickBlock(e);
			if (!e.isCanceled()) CoasterCartChainLinkInteraction.onRightClickBlock(e);
			if (!e.isCanceled()) CoasterCartShearUnlinkInteraction.onRightClickBlock(e);
			if (!e.isCanceled()) BalloonWrenchPickupInteraction.onRightClickBlock(e);
			if (!e.isCanceled()) BalloonPopInteraction.onRightClickBlock(e);
			// A canceled event becomes SUCCESS, which consumes the click so later callbacks and
			// the vanilla block use do not run; otherwise PASS lets normal handling go on.
			return e.isCanceled() ? InteractionResult.SUCCESS : InteractionResult.PASS;
		});

		// All four handlers receive the same Load record, in this order; unload below uses the
		// same order.
		ServerLevelEvents.LOAD.register((server, level) -> {
			var e = new WorldMoment.Load(level);
			BalloonEvents.onLevelLoad(e);
			RivetEvents.onLevelLoad(e);
			CoasterCartTrainLinkHooks.onLevelLoad(e);
			CoasterPathPodHooks.onLevelLoad(e);
		});

		ServerLevelEvents.UNLOAD.register((server, level) -> {
			var e = new WorldMoment.Unload(level);
			BalloonEvents.onLevelUnload(e);
			RivetEvents.onLevelUnload(e);
			CoasterCartTrainLinkHooks.onLevelUnload(e);
			CoasterPathPodHooks.onLevelUnload(e);
		});

		// The callback's generated flag is ignored; only the path-pod hooks react to chunk loads.
		ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) ->
				CoasterPathPodHooks.onChunkLoad(new ChunkMoment.Load(level, chunk)));

		// Before an anchorpoint breaks on the server, notify the break handler and
		// detach its connections; the break itself always goes ahead.
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
			// Acts only for server levels and anchorpoint blocks: the break handler is told first,
			// then the block entity drops its connections, if it is an anchorpoint entity.
			if (level instanceof ServerLevel sl && state.getBlock() instanceof CoasterAnchorpointBlock) {
				CoasterAnchorpointBreakHandler.onAnchorpointBroken(
						new BlockMoment.Breaking(level, pos, state, player));
				if (blockEntity instanceof CoasterAnchorpointBlockEntity anchor) {
					anchor.detachAllConnections(sl);
				}
			}
			// Returning false here would cancel the break, so always returning true leaves
			// breaking unaffected.
			return true;
		});

		// Every broken block, of any type, reaches these three handlers; nothing is filtered here.
		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
			var e = new BlockMoment.Breaking(level, pos, state, player);
			BalloonEvents.onHostBroken(e);
			RivetEvents.onHostBroken(e);
			RivetEvents.onRivetZoneBlockBroken(e);
		});

		// New players get both train-link and path sync state on join.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			var e = new PlayerMoment.Joined(handler.getPlayer());
			CoasterCartTrainLinkSync.onPlayerLoggedIn(e);
			CoasterPathSync.onPlayerLoggedIn(e);
		});

		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
			// The record carries the dimension keys of both levels, not the levels themselves.
			var e = new PlayerMoment.ChangedDimension(player, origin.dimension(), destination.dimension());
			CoasterCartTrainLinkSync.onPlayerChangedDimension(e);
			CoasterPathSync.onPlayerChangedDimension(e);
		});

		// Only path sync reacts to a disconnect; train-link sync has no logout hook.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				CoasterPathSync.onPlayerLoggedOut(new PlayerMoment.Quit(handler.getPlayer())));
	}
}
