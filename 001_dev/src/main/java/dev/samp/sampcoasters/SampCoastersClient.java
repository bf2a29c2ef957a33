/*
 * Client-side startup wiring for the coaster mod: onInitializeClient registers models,
 * block-entity visuals and renderers, the powered-section menu screen, particle providers, Display
 * Link renders, connection handlers, the ponder plugin, tooltips and key-bound features, with most
 * optional groups wrapped in try/catch that logs through CoasterDiag. wireWrenchClientEvents adds
 * an end-of-tick handler that drives many client systems each tick and turns held attack and use
 * keys into server payloads. Those key actions are rate-limited by two cooldown counters and a
 * pressed-block latch kept in static fields. A block-use callback routes clicks on anchorpoints,
 * carts and tools to their handlers, cancelling vanilla use whenever one claims the click.
 */
package dev.samp.sampcoasters;

import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.client.AllDisplaySourceRenders;
import com.zurrtum.create.client.AllMenuScreens;
import com.zurrtum.create.client.content.redstone.displayLink.source.FillLevelDisplaySourceRender;
import com.zurrtum.create.client.content.redstone.displayLink.source.SingleLineDisplaySourceRender;
import com.zurrtum.create.client.flywheel.api.visualization.VisualizationManager;
import com.zurrtum.create.client.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import com.zurrtum.create.client.ponder.foundation.PonderIndex;

import dev.samp.sampcoasters.balloon.BalloonResolve;
import dev.samp.sampcoasters.balloon.CoasterBalloonAttachPayload;
import dev.samp.sampcoasters.balloon.CoasterBalloonDyePayload;
import dev.samp.sampcoasters.balloon.CoasterBalloonPopPayload;
import dev.samp.sampcoasters.client.cart.CoasterCartChainLinkOutlineClient;
import dev.samp.sampcoasters.client.cart.CoasterCartClientFrameCache;
import dev.samp.sampcoasters.client.cart.CoasterCartDriveClient;
import dev.samp.sampcoasters.client.cart.CoasterCartEditHud;
import dev.samp.sampcoasters.client.cart.CoasterCartEditMode;
import dev.samp.sampcoasters.client.cart.CoasterCartEditOutlineClient;
import dev.samp.sampcoasters.client.cart.CoasterCartFx;
import dev.samp.sampcoasters.client.cart.CoasterCartHoverOutlineClient;
import dev.samp.sampcoasters.client.cart.CoasterCartLinkSelectionOutlineRenderer;
import dev.samp.sampcoasters.client.cart.CoasterCartLinkSnapClient;
import dev.samp.sampcoasters.client.cart.CoasterCartMidTrackPlacementClient;
import dev.samp.sampcoasters.client.cart.CoasterCartPlacementPreviewRenderer;
import dev.samp.sampcoasters.client.cart.CoasterCartRenderHook;
import dev.samp.sampcoasters.client.cart.CoasterCartShearUnlinkOutlineClient;
import dev.samp.sampcoasters.client.cart.CoasterCartTrainLinkClientState;
import dev.samp.sampcoasters.client.cart.CoasterImmersion;
import dev.samp.sampcoasters.client.cart.CoasterRideView;
import dev.samp.sampcoasters.client.config.ConfigMenuButton;
import dev.samp.sampcoasters.client.item.BalloonItemTooltips;
import dev.samp.sampcoasters.client.item.CoasterBlockTooltips;
import dev.samp.sampcoasters.client.item.RivetItemTooltips;
import dev.samp.sampcoasters.client.item.RivetPlacementHud;
import dev.samp.sampcoasters.client.item.RivetPlacementOutlineClient;
import dev.samp.sampcoasters.client.particle.TrackSparkParticle;
import dev.samp.sampcoasters.client.particle.WaterSprayParticle;
import dev.samp.sampcoasters.client.render.CoasterAnchorPonderRenderer;
import dev.samp.sampcoasters.client.render.CoasterAnchorTrackVisual;
import dev.samp.sampcoasters.client.render.CoasterCartModels;
import dev.samp.sampcoasters.client.render.CoasterTrackCpuRender;
import dev.samp.sampcoasters.client.render.CoasterTrackModels;
import dev.samp.sampcoasters.client.render.TrackMaterialModels;
import dev.samp.sampcoasters.client.rivet.RivetPlacementAnimationClient;
import dev.samp.sampcoasters.client.rivet.RivetTransparency;
import dev.samp.sampcoasters.client.seat.SeatFacingClient;
import dev.samp.sampcoasters.client.sound.CoasterCartRailSoundController;
import dev.samp.sampcoasters.client.track.AnchorMarkerHints;
import dev.samp.sampcoasters.client.track.BezierHandleCurvePreviewOutliner;
import dev.samp.sampcoasters.client.track.BezierHandleDragManager;
import dev.samp.sampcoasters.client.track.BezierHandleEditMode;
import dev.samp.sampcoasters.client.track.BezierHandleOverlay;
import dev.samp.sampcoasters.client.track.ChainLiftAnchorOutlineClient;
import dev.samp.sampcoasters.client.track.CoasterCurveDyeApplyClient;
import dev.samp.sampcoasters.client.track.CoasterCurveDyeOutlineClient;
import dev.samp.sampcoasters.client.track.CoasterCurveUndyeApplyClient;
import dev.samp.sampcoasters.client.track.CoasterTrackAnchorGirderModel;
import dev.samp.sampcoasters.client.track.CoasterTrackAnchorJunctionModel;
import dev.samp.sampcoasters.client.track.CoasterTrackOpenEndpointOutlineClient;
import dev.samp.sampcoasters.client.track.CoasterTrackPlacementNeighborSmoothSuppressClient;
import dev.samp.sampcoasters.client.track.CoasterWrenchCurveAnchorOutlineClient;
import dev.samp.sampcoasters.client.track.NodeSectionsScreen;
import dev.samp.sampcoasters.client.track.PoweredSectionPlacementClient;
import dev.samp.sampcoasters.client.track.PoweredSectionScreen;
import dev.samp.sampcoasters.client.track.bent.BentRailInstanceType;
import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.display.CoasterDisplaySources;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.network.ConfigEditPayloads;
import dev.samp.sampcoasters.ponder.CoastersPonderPlugin;
import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurveClientIndex;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurvePendingRemoval;
import dev.samp.sampcoasters.track.anchor.ChainLiftClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.cart.CoasterCartRemovePayload;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionMenu;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodWorld;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

public class SampCoastersClient implements ClientModInitializer {

    /**
     * Runs once at client start. Each try block is independent, so a failing group is logged and
     * the later groups still register. The unguarded calls (models, visualizer, menu screen,
     * particle providers, event hooks) are not caught and propagate any error.
     */
    @Override
    public void onInitializeClient() {
        CoasterTrackModels.init();
        CoasterCartModels.init();
        // Touch the anchor models and the bent-rail instance type so their static
        // registrations run at startup.
        Object junctionModel = CoasterTrackAnchorJunctionModel.TRACK_ANCHORPOINT_CONNECTION;
        Object girderModel = CoasterTrackAnchorGirderModel.TRACK_ANCHORPOINT_GIRDER;
        Object bentRailTypes = BentRailInstanceType.INSTANCE;
        // Anchor block entities get an instanced visual while still going through the vanilla renderer.
        var coasterAnchorType = SampCoastersBlocks.COASTER_ANCHORPOINT_BE.get();
        SimpleBlockEntityVisualizer.<CoasterAnchorpointBlockEntity>builder(coasterAnchorType)
                .factory(CoasterAnchorTrackVisual::new)
                .neverSkipVanillaRender()
                .apply();
        // Guarded like the other wiring calls here, so a failed registration never breaks client startup.
        try {
            BlockEntityRenderers.register(coasterAnchorType, ctx -> new CoasterAnchorPonderRenderer());
        } catch (Throwable t) {
            CoasterDiag.log("ponder track renderer registration", t);
        }

        AllMenuScreens.register(PoweredSectionMenu.TYPE, PoweredSectionScreen::create);
        // Water and snow spray share the WaterSprayParticle class and differ only in the provider
        // used.
        ParticleProviderRegistry.getInstance().register(SampCoastersParticles.WATER_SPRAY.get(), WaterSprayParticle.Provider::new);
        ParticleProviderRegistry.getInstance().register(SampCoastersParticles.SNOW_SPRAY.get(), WaterSprayParticle.SnowProvider::new);
        ParticleProviderRegistry.getInstance().register(SampCoastersParticles.TRACK_SNAP_SPARK.get(), TrackSparkParticle.Provider::new);

        // Display Link source renders, in one guarded block.
        try {
            // Boarding progress is the only source drawn as a fill level; every other source here
            // renders as a single line of text.
            AllDisplaySourceRenders.register(CoasterDisplaySources.STATION_STATUS, SingleLineDisplaySourceRender::new);
            AllDisplaySourceRenders.register(CoasterDisplaySources.BOARDING_PROGRESS, FillLevelDisplaySourceRender::new);
            // All sources share the one catch below, so an exception part-way through the loop
            // skips the sources after it.
            for (DisplaySource displaySource : List.of(
                    CoasterDisplaySources.RIDES, CoasterDisplaySources.RIDERS,
                    CoasterDisplaySources.TOP_SPEED, CoasterDisplaySources.SENSOR_COUNT,
                    CoasterDisplaySources.SENSOR_SPEED
            )) {
                AllDisplaySourceRenders.register(displaySource, SingleLineDisplaySourceRender::new);
            }
        } catch (Throwable t) {
            CoasterDiag.log("display link source renders", t);
        }

        // Record the GPU name for bug reports once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // If the GPU name cannot be read, the error is dropped and BugReportInfo.gpu keeps its
            // previous value; the startup line is still logged.
            try {
                BugReportInfo.gpu = McClientCompat.gpuName();
            } catch (Throwable ignored) {
            }
            BugReportInfo.logStartup("client");
        });

        // Log the active track renderer once a level is present.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            if (client.level == null) return;
            // The renderer is reported as instanced when VisualizationManager supports
            // visualization for the joined level, and as shader-safe otherwise.
            SampCoasters.LOGGER.info("[SampCoasters] Joined {}, track renderer: {}, shaders: {}",
                    client.isLocalServer() ? "singleplayer" : "a server",
                    VisualizationManager.supportsVisualization(client.level) ? "instanced" : "shader-safe",
                    BugReportInfo.shaders());
        }));

        // Deferred to the client thread so the caches are cleared in order with other client work.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            // Drop every client-side cache so the next session builds from its own payloads.
            CoasterPathGraphManagerClient.clear();
            CoasterCartTrainLinkClientState.clearAll();
            RivetPlacementAnimationClient.clearAll();
            AnchorPeerCurveClientIndex.clear();
            ChainLiftClientIndex.clearAll();
            CoasterTrackCpuRender.clear();
            CoasterPeerCurveHandleLengths.clear();
            AnchorPeerCurvePendingRemoval.clear();
            // Reload the local config and reset the config-sync state.
            Config.load();
            // Both flags go back to false, so the next session starts as not connected and unable
            // to edit until they are set again.
            ConfigEditPayloads.connected = false;
            ConfigEditPayloads.serverCanEdit = false;
        }));

        // Tick and block-use wiring lives in its own method; it is registered after the connection
        // handlers.
        wireWrenchClientEvents();

        try {
            // Ponder registration is guarded separately, so a failure here does not stop the
            // tooltip and key binding groups below.
            PonderIndex.addPlugin(new CoastersPonderPlugin());
        } catch (Throwable t) {
            CoasterDiag.log("ponder plugin registration", t);
        }
        try {
            RivetItemTooltips.register();
            BalloonItemTooltips.register();
            CoasterBlockTooltips.register();
        } catch (Throwable t) {
            CoasterDiag.log("item tooltip registration", t);
        }
        try {
            // These four share one catch labelled as key binding registration, so a failure in any
            // of them skips the ones after it.
            RivetTransparency.register();
            CoasterImmersion.register();
            SeatFacingClient.init();
            ConfigMenuButton.register();
        } catch (Throwable t) {
            CoasterDiag.log("key binding registration", t);
        }
    }

    // Ticks before another cart remove or balloon pop may be sent.
    private static int CART_REMOVE_COOLDOWN = 0;
    // Attack key state on the previous tick, for press-edge detection.
    private static boolean ATTACK_WAS_DOWN;
    // Block targeted when the attack key was pressed; a hold only acts while still on this block.
    private static BlockPos ATTACK_PRESS_TARGET;
    // Ticks before another use-key action may be sent.
    private static int SUB_USE_COOLDOWN = 0;

    /**
     * Registers the per-tick client wiring and the block-use handler for coaster tools and items.
     */
    private static void wireWrenchClientEvents() {
        // Runs at the end of every client tick. The calls up to the level check run even when no
        // level is loaded. Only the cart effects and immersion ticks swallow their own errors; an
        // exception in any other call ends this tick's handler early.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            PickInteractionGates.clientTick(mc);
            CoasterCartDriveClient.clientTick(mc);
            CoasterRideView.clientTick(mc);
            AnchorMarkerHints.clientTick(mc);
            PoweredSectionPlacementClient.clientTick(mc);
            BezierHandleEditMode.clientTick(mc);
            BezierHandleDragManager.clientTick(mc);
            BezierHandleCurvePreviewOutliner.clientTick(mc);
            CoasterWrenchCurveAnchorOutlineClient.clientTick(mc);
            CoasterTrackPlacement.clientTick();
            CoasterCartEditMode.clientTick(mc);
            RivetTransparency.clientTick(mc);
            try { CoasterCartFx.clientTick(mc); } catch (Throwable ignored) {}
            try { CoasterImmersion.clientTick(mc); } catch (Throwable ignored) {}
            CoasterCartHoverOutlineClient.clientTick(mc);
            CoasterCartEditOutlineClient.clientTick(mc);
            CoasterCartLinkSelectionOutlineRenderer.clientTick(mc);
            CoasterCartShearUnlinkOutlineClient.clientTick(mc);
            CoasterCartChainLinkOutlineClient.clientTick(mc);
            ChainLiftAnchorOutlineClient.clientTick(mc);
            CoasterTrackPlacementNeighborSmoothSuppressClient.clientTick(mc);
            CoasterCartLinkSnapClient.clientTick(mc);
            CoasterCartPlacementPreviewRenderer.clientTick(mc);
            CoasterCartEditHud.clientTick(mc);
            // Registered before the level check below.
            BezierHandleOverlay.registerWrenchOutlines(mc);
            // From here on mc.level is non-null, so the pod lookups below can use it directly.
            if (mc.level == null) return;
            Level uLevel = mc.level;
            // Client pods are ticked before the cart frame cache starts its tick, so the cache,
            // rail sounds and rivet animations see this tick's pod state.
            PodWorld.tickClientPods(uLevel);
            if (uLevel instanceof ClientLevel scl) {
                CoasterCartClientFrameCache.beginClientTick(scl);
                CoasterCartRailSoundController.clientTick(scl);
                RivetPlacementAnimationClient.clientTick(scl);
            }
            CoasterCartRenderHook.keepAlive();
            // The remove cooldown only counts down while a player exists. SUB_USE_COOLDOWN below
            // counts down on every tick with a level.
            if (mc.player != null && CART_REMOVE_COOLDOWN > 0) CART_REMOVE_COOLDOWN--;
            // With no player the key counts as released, which also clears ATTACK_WAS_DOWN for the
            // next press edge.
            final boolean attackDown = mc.player != null
                    && mc.options.keyAttack.isDown();
            // A fresh press latches the block under the crosshair.
            if (attackDown && !ATTACK_WAS_DOWN) {
                // The target is latched only on the press edge. It is null when the press was not
                // on a block, and then the equals check below never matches, so the hold does
                // nothing.
                ATTACK_PRESS_TARGET = mc.hitResult instanceof BlockHitResult pbhr
                        ? pbhr.getBlockPos().immutable() : null;
            }
            ATTACK_WAS_DOWN = attackDown;
            // Left-click on the pressed block removes a cart there, or pops a balloon.
            if (attackDown && CART_REMOVE_COOLDOWN <= 0) {
                BlockHitResult bhr = mc.hitResult instanceof BlockHitResult b ? b : null;
                if (bhr != null && bhr.getBlockPos().equals(ATTACK_PRESS_TARGET)) {
                    BlockPos hp = bhr.getBlockPos();
                    // A cart at the block takes priority; the balloon pop is only tried when no
                    // cart pod is found there.
                    if (CoasterCartResolve.findCartPodAt(mc.level, hp) != null) {
                        PacketSend.sendToServer(new CoasterCartRemovePayload(hp));
                        CART_REMOVE_COOLDOWN = 8;
                    } else {
                        Pod s = CoasterCartResolve.findPodAt(mc.level, hp);
                        if (s != null && BalloonResolve.isBalloonPod(s)) {
                            PacketSend.sendToServer(new CoasterBalloonPopPayload(hp));
                            CART_REMOVE_COOLDOWN = 8;
                        }
                    }
                }
            }
            // All four use-key blocks below share this cooldown, so once one of them sends, the
            // later ones are skipped for this tick and the next nine.
            if (SUB_USE_COOLDOWN > 0) SUB_USE_COOLDOWN--;
            // Right-click a pod while holding a red balloon to attach it.
            if (mc.player != null
                    && mc.options.keyUse.isDown()
                    && SUB_USE_COOLDOWN <= 0
                    && mc.player.getMainHandItem().is(SampCoasters.RED_BALLOON.get())) {
                BlockHitResult bhr = mc.hitResult instanceof BlockHitResult b ? b : null;
                if (bhr != null && CoasterCartResolve.findPodAt(mc.level, bhr.getBlockPos()) != null) {
                    PacketSend.sendToServer(new CoasterBalloonAttachPayload(bhr.getBlockPos()));
                    SUB_USE_COOLDOWN = 10;
                }
            }
            // Right-click drive toggle.
            if (mc.player != null
                    && mc.options.keyUse.isDown()
                    && SUB_USE_COOLDOWN <= 0
                    && CoasterCartDriveClient.tryToggle(mc)) {
                SUB_USE_COOLDOWN = 10;
            }
            // Right-click a balloon with a dye to colour it.
            if (mc.player != null
                    && mc.options.keyUse.isDown()
                    && SUB_USE_COOLDOWN <= 0
                    && mc.player.getMainHandItem().getItem() instanceof DyeItem) {
                BlockHitResult bhr = mc.hitResult instanceof BlockHitResult b ? b : null;
                if (bhr != null) {
                    Pod bs = CoasterCartResolve.findPodAt(mc.level, bhr.getBlockPos());
                    if (bs != null && BalloonResolve.isBalloonPod(bs)) {
                        PacketSend.sendToServer(new CoasterBalloonDyePayload(bhr.getBlockPos()));
                        SUB_USE_COOLDOWN = 10;
                    }
                }
            }
            // Remaining use-key handlers, tried in order; the first that consumes the click
            // sets the cooldown.
            if (mc.player != null
                    && mc.options.keyUse.isDown()
                    && SUB_USE_COOLDOWN <= 0) {
                if (PoweredSectionPlacementClient.onUseItemKey(InteractionHand.MAIN_HAND)) {
                    SUB_USE_COOLDOWN = 10;
                } else if (ChainLiftAnchorOutlineClient.onUseItemKey(InteractionHand.MAIN_HAND)) {
                    SUB_USE_COOLDOWN = 10;
                } else if (CoasterCurveDyeApplyClient.onUseItemKey(InteractionHand.MAIN_HAND)) {
                    SUB_USE_COOLDOWN = 10;
                } else if (CoasterCurveUndyeApplyClient.onUseItemKey(InteractionHand.MAIN_HAND)) {
                    SUB_USE_COOLDOWN = 10;
                } else if (CoasterCartMidTrackPlacementClient.onUseItemKey(InteractionHand.MAIN_HAND)) {
                    SUB_USE_COOLDOWN = 10;
                }
            }
            // The rivet outline and HUD tick after the use handlers. They are only reached while a
            // level is loaded.
            RivetPlacementOutlineClient.clientTick(mc);
            RivetPlacementHud.clientTick(mc);
        });

        // Any non-PASS result stops the vanilla block use. Claimed clicks answer FAIL or SUCCESS
        // depending on the branch.
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            // Iron chain on an anchorpoint is handled by the chain-lift client; vanilla use is cancelled.
            if (player.getItemInHand(hand).is(Items.IRON_CHAIN)
                    && hitResult instanceof BlockHitResult chainAnchorHit
                    && level.getBlockState(chainAnchorHit.getBlockPos()).getBlock()
                    instanceof CoasterAnchorpointBlock) {
                if (level.isClientSide()) ChainLiftAnchorOutlineClient.onUseItemKey(hand);
                return InteractionResult.FAIL;
            }
            // Every check after this runs on the client only; the server lets other clicks through
            // unchanged.
            if (!level.isClientSide()) return InteractionResult.PASS;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // While a Bezier handle drag wants the click, vanilla use is cancelled before any
            // other handler sees it.
            if (BezierHandleDragManager.shouldSuppressVanillaUse(mc)) return InteractionResult.FAIL;
            // While a curve colour preview is shown, the click belongs to the dye appliers.
            if (TrackMaterialModels.usable(player.getItemInHand(hand))
                    && CoasterCurveDyeOutlineClient.resolvePreviewHostedPrimary(mc) != null) {
                return InteractionResult.FAIL;
            }
            // Powered-track item on an anchorpoint goes to the powered section placement.
            BlockPos clicked = hitResult.getBlockPos();
            // The powered-track path is taken whether or not the placement handler accepts the
            // click; the click is cancelled either way.
            if (PoweredTrackItem.modeOf(player.getItemInHand(hand)) != null
                    && level.getBlockState(clicked).getBlock() instanceof CoasterAnchorpointBlock) {
                PoweredSectionPlacementClient.onUseItemKey(hand);
                return InteractionResult.FAIL;
            }
            // Empty main hand without sneaking opens the node sections screen on an anchorpoint.
            if (hand == InteractionHand.MAIN_HAND
                    && player.getItemInHand(hand).isEmpty()
                    && !player.isShiftKeyDown()
                    && player.mayBuild()) {
                BlockEntity blockEntity = level.getBlockEntity(clicked);
                // If the screen does not open, the click falls through to the edit-mode and tool
                // handlers below instead of being cancelled.
                if (blockEntity instanceof CoasterAnchorpointBlockEntity poweredNode
                        && NodeSectionsScreen.open(poweredNode)) {
                    return InteractionResult.FAIL;
                }
            }
            // A lever on a cart toggles drive instead of the vanilla interaction.
            if (player.getItemInHand(hand).is(Items.LEVER)
                    && CoasterCartResolve.findCartPodAt(level, clicked) != null) {
                CoasterCartDriveClient.tryToggle(mc);
                return InteractionResult.FAIL;
            }
            // Cart edit mode is tried before the Bezier handle edit mode, so a click that
            // activates cart editing never reaches the anchor check.
            if (CoasterCartEditMode.tryActivateFromInteract(level, player, clicked)) {
                return InteractionResult.SUCCESS;
            }
            // Bezier edit mode is only tried when the clicked block entity is an anchorpoint.
            if (level.getBlockEntity(clicked) instanceof CoasterAnchorpointBlockEntity
                    && BezierHandleEditMode.tryActivateFromInteract(level, player, clicked)) {
                return InteractionResult.SUCCESS;
            }
            // The remaining tool handlers are tried in this order; if none claims the click, PASS
            // hands it back to vanilla.
            if (RivetPlacementOutlineClient.onUseItemKey(hand)) return InteractionResult.SUCCESS;
            if (CoasterWrenchCurveAnchorOutlineClient.onUseItemKey(hand)) return InteractionResult.SUCCESS;
            if (CoasterTrackOpenEndpointOutlineClient.onUseItemKey(hand)) return InteractionResult.SUCCESS;
            return InteractionResult.PASS;
        });
    }

}
