/*
 * Declares the mod's items and creative tab, then at startup wires every server, interaction and
 * physics hook the mod relies on. Static fields register items and the tab through the
 * Registrations helpers as the class loads, and the ten powered track items share one factory that
 * binds each id to an AnchorMode. onInitialize loads config, starts update checking, and hooks
 * server tick and lifecycle events, block use and attack callbacks, and the physics world's
 * before-step and after-step events. PacketSend.server is shared state set here: it holds the
 * running server from its start until that same server stops.
 */
package dev.samp.sampcoasters;

import com.mojang.logging.LogUtils;
import com.zurrtum.create.api.contraption.BlockMovementChecks;
import com.zurrtum.create.content.processing.sequenced.SequencedAssemblyItem;

import dev.samp.sampcoasters.balloon.BalloonAssembly;
import dev.samp.sampcoasters.balloon.BalloonPopInteraction;
import dev.samp.sampcoasters.balloon.BalloonTetherController;
import dev.samp.sampcoasters.balloon.BalloonWrenchPickupInteraction;
import dev.samp.sampcoasters.item.CoasterCartItem;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.physics.EngineExtensions;
import dev.samp.sampcoasters.rivet.RivetCartDragCompensation;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.CoasterTrackItem;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.anchor.ManagedFakeTrackInteractionBlock;
import dev.samp.sampcoasters.track.cart.CoasterCartChainLinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartShearUnlinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkConstraint;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkSync;
import dev.samp.sampcoasters.track.effector.AnchorEffectorInteraction;
import dev.samp.sampcoasters.track.effector.BobsledBankSync;
import dev.samp.sampcoasters.track.effector.CoasterCartTrackEffectorDrive;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionLinks;
import dev.samp.sampcoasters.track.graph.CoasterPathSync;
import dev.samp.sampcoasters.wiring.events.BlockClick;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampcoasters.wiring.registry.Registered;
import dev.samp.sampcoasters.wiring.registry.RegisteredItem;
import dev.samp.sampcoasters.wiring.registry.Registrations;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.UpdateChecker;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public class SampCoasters implements ModInitializer {
    public static final String MOD_ID = "sampcoasters";

    public static final Logger LOGGER = LogUtils.getLogger();

    public static final Registrations.Items ITEMS = Registrations.createItems(MOD_ID);

    public static final Registrations<CreativeModeTab> CREATIVE_MODE_TABS =
        Registrations.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    /**
     * Also supplies the icon of MAIN_CREATIVE_TAB.
     */
    public static final RegisteredItem<CoasterTrackItem> COASTER_TRACK =
        ITEMS.registerItem(
            "coaster_track",
            CoasterTrackItem::new,
            new Item.Properties().stacksTo(64)
        );

    /**
     * Uses default properties and is not added to the creative tab list below.
     */
    public static final RegisteredItem<SequencedAssemblyItem> INCOMPLETE_COASTER_TRACK =
        ITEMS.registerItem(
            "incomplete_coaster_track",
            SequencedAssemblyItem::new,
            new Item.Properties()
        );

    public static final RegisteredItem<CoasterCartItem> COASTER_CART =
        ITEMS.registerItem(
            "coaster_cart",
            CoasterCartItem::new,
            new Item.Properties().stacksTo(64)
        );

    /**
     * Reading SampCoastersBlocks.COASTER_ANCHORPOINT here makes the JVM initialize
     * SampCoastersBlocks during this class's static setup, so its block registrations are declared
     * before this item.
     */
    public static final RegisteredItem<BlockItem> COASTER_ANCHORPOINT =
        ITEMS.registerSimpleBlockItem(
            "coaster_anchorpoint",
            SampCoastersBlocks.COASTER_ANCHORPOINT,
            new Item.Properties().stacksTo(64)
        );

    public static final RegisteredItem<Item> RIVET =
        ITEMS.registerItem(
            "rivet",
            Item::new,
            new Item.Properties().stacksTo(64)
        );

    public static final RegisteredItem<Item> RED_BALLOON =
        ITEMS.registerItem("red_balloon", Item::new, new Item.Properties().stacksTo(64));

    /**
     * Each call registers one PoweredTrackItem whose factory closes over the given mode, so all
     * ten powered items share one type and differ only in the AnchorMode passed to the
     * constructor.
     */
    private static RegisteredItem<PoweredTrackItem> powered(String id, dev.samp.sampcoasters.track.effector.AnchorMode mode) {
        return ITEMS.registerItem(id,
            (Item.Properties props) -> new PoweredTrackItem(props, mode),
            new Item.Properties().stacksTo(64));
    }

    public static final RegisteredItem<PoweredTrackItem> TRACK_BOOSTER   = powered("track_booster",   dev.samp.sampcoasters.track.effector.AnchorMode.BOOST);
    public static final RegisteredItem<PoweredTrackItem> TRACK_BRAKE     = powered("track_brake",     dev.samp.sampcoasters.track.effector.AnchorMode.BRAKE);
    public static final RegisteredItem<PoweredTrackItem> LAUNCH_COIL     = powered("launch_coil",     dev.samp.sampcoasters.track.effector.AnchorMode.LAUNCH);
    public static final RegisteredItem<PoweredTrackItem> STATION_CONTROLLER = powered("station_controller", dev.samp.sampcoasters.track.effector.AnchorMode.STATION);
    public static final RegisteredItem<PoweredTrackItem> GLIDE_WAX       = powered("glide_wax",       dev.samp.sampcoasters.track.effector.AnchorMode.SLIPPERY);
    public static final RegisteredItem<PoweredTrackItem> TRACK_REVERSER  = powered("track_reverser",  dev.samp.sampcoasters.track.effector.AnchorMode.REVERSE);
    public static final RegisteredItem<PoweredTrackItem> SPLASH_DRIVE     = powered("splash_drive",     dev.samp.sampcoasters.track.effector.AnchorMode.SPLASH);
    public static final RegisteredItem<PoweredTrackItem> BOBSLED_BANKER   = powered("bobsled_banker",   dev.samp.sampcoasters.track.effector.AnchorMode.BOBSLED);
    public static final RegisteredItem<PoweredTrackItem> TRACK_SENSOR     = powered("track_sensor",     dev.samp.sampcoasters.track.effector.AnchorMode.SENSOR);
    public static final RegisteredItem<PoweredTrackItem> RAINBOW_EMITTER  = powered("rainbow_emitter",  dev.samp.sampcoasters.track.effector.AnchorMode.RAINBOW);

    /**
     * Builds a new immutable list on each call, and its order sets the order these items take in
     * the creative tab. List.of rejects null elements, so a call made during static setup, before
     * the last of these fields is assigned, would throw NullPointerException.
     */
    public static java.util.List<RegisteredItem<PoweredTrackItem>> poweredTrackItems() {
        return java.util.List.of(TRACK_BOOSTER, TRACK_BRAKE, LAUNCH_COIL, STATION_CONTROLLER,
            GLIDE_WAX, TRACK_REVERSER, SPLASH_DRIVE, BOBSLED_BANKER, TRACK_SENSOR, RAINBOW_EMITTER);
    }

    /**
     * The builder is passed as a supplier, and both the icon and the item list call get() only
     * when the tab asks for them, so the items must be registered by then.
     */
    public static final Registered<CreativeModeTab, CreativeModeTab> MAIN_CREATIVE_TAB = CREATIVE_MODE_TABS.register(
        "main",
        () -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
            .title(Component.translatable("itemGroup.sampcoasters"))
            .icon(() -> new ItemStack(COASTER_TRACK.get()))
            .displayItems((params, output) -> {
                // Display order is track, anchorpoint, cart, the ten powered items in
                // poweredTrackItems() order, balloon, rivet, then the two seats: sixteen entries
                // in all.
                output.accept(COASTER_TRACK.get());
                output.accept(COASTER_ANCHORPOINT.get());
                output.accept(COASTER_CART.get());
                for (var p : poweredTrackItems()) output.accept(p.get());
                output.accept(RED_BALLOON.get());
                output.accept(RIVET.get());
                // Seat items come from SampSeats, whose init() runs in onInitialize.
                output.accept(SampSeats.LAP_BAR_SEAT_ITEM.get());
                output.accept(SampSeats.HARNESS_SEAT_ITEM.get());
            })
            .build()
    );


    /**
     * Registration order matters for BugReportInfo.configReady, which is set to true only after
     * Config.load() has returned.
     */
    @Override
    public void onInitialize() {
        SampCoastersParticles.register();
        SampCoastersSoundEvents.register();
        Config.load();
        // Starts the physics library's update checker for this mod, with its messages written to
        // LOGGER.
        UpdateChecker.start(
            MOD_ID, "SampCoasters",
            "https://updates.example/coasters/versions.json",
            "sampcoasters", "sampcoasters-updates.properties", LOGGER
        );
        // Worlds that already hold SampCoasters saved data count as older worlds.
        PodWorld.addOlderWorldCheck(PlayedBefore::test);
        BalloonTetherController.registerChannel();
        // Set only after Config.load() has returned.
        BugReportInfo.configReady = true;
        HangWatchdog.start();
        dev.samp.sampcoasters.advancement.SampAdvancements.init();
        SampSeats.init();
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dev.samp.sampcoasters.command.CoasterCommands.register(dispatcher));
        // Resets ASSEMBLING to false at the start of every server tick, so a value set during one
        // tick is not carried into the next.
        ServerTickEvents.START_SERVER_TICK.register(s -> CoasterAnchorpointBlockEntity.ASSEMBLING.set(false));
        // Hold staleness is judged against the overworld's game time at the end of each tick,
        // whichever dimension the hold is in.
        ServerTickEvents.END_SERVER_TICK.register(s -> CoasterCartTrackEffectorDrive.releaseStaleHolds(s.overworld().getGameTime()));
        CoasterPathSync.registerPayload();
        CoasterCartTrainLinkSync.registerPayload();
        // Stores the server so PacketSend can reach it. The stop handler below clears it only if
        // the stopping server is the one stored, so stopping an older server leaves a newer one's
        // reference intact.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> PacketSend.server = s);
        // Clears the static effector holds and peer curve handle lengths, so none of them carries
        // over to a later server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            CoasterCartTrackEffectorDrive.clearHolds();
            CoasterPeerCurveHandleLengths.clear();
            if (PacketSend.server == s) PacketSend.server = null;
        });
        // A second listener on the same event; it writes the startup report only on a dedicated
        // server.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            if (s.isDedicatedServer()) BugReportInfo.logStartup("dedicated server");
        });
        CoasterPlayerZoneGuard.register();
        BobsledBankSync.register();
        PoweredSectionLinks.register();
        dev.samp.sampcoasters.track.effector.section.PoweredSectionMenu.register();
        CoasterFabricEventBridge.register();
        EngineExtensions.register();


        // Anchorpoint blocks get FAIL, so contraptions cannot move them; every other block gets
        // PASS.
        BlockMovementChecks.registerMovementAllowedCheck((state, world, pos) -> state.getBlock() instanceof dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock
            ? BlockMovementChecks.CheckResult.FAIL : BlockMovementChecks.CheckResult.PASS);
        // After a pod splits, balloon hosts are refreshed on server levels only, and client levels
        // are skipped.
        PodEvents.onSplit((level, bounds, blocks) -> {
            if (level instanceof ServerLevel serverLevel) BalloonAssembly.refreshAllBalloonHosts(serverLevel);
        });
        // Right-click handlers run in a fixed order, and each runs only if none before it
        // cancelled the event. For example, if the shear unlink handler cancels, both balloon
        // handlers and AnchorEffectorInteraction are skipped and the result is FAIL. If nothing
        // cancels and no effector is handled, PASS lets normal block use go on.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            BlockClick.RightClick e = new BlockClick.RightClick(player, world, hit.getBlockPos(), hand, hit.getDirection());
            ManagedFakeTrackInteractionBlock.onRightClickBlock(e);
            if (!e.isCanceled()) CoasterCartChainLinkInteraction.onRightClickBlock(e);
            if (!e.isCanceled()) CoasterCartShearUnlinkInteraction.onRightClickBlock(e);
            if (!e.isCanceled()) BalloonPopInteraction.onRightClickBlock(e);
            if (!e.isCanceled()) BalloonWrenchPickupInteraction.onRightClickBlock(e);
            // AnchorEffectorInteraction is the only handler here that can produce SUCCESS, by
            // returning true.
            if (!e.isCanceled() && AnchorEffectorInteraction.tryHandle(player, world, hand, hit.getBlockPos()))
                return InteractionResult.SUCCESS;
            return e.isCanceled() ? InteractionResult.FAIL : InteractionResult.PASS;
        });

        // Left-clicks reach only the balloon pop handler, and a cancel turns into FAIL.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            BlockClick.LeftClick e = new BlockClick.LeftClick(player, world, pos, hand, direction);
            BalloonPopInteraction.onLeftClickBlock(e);
            return e.isCanceled() ? InteractionResult.FAIL : InteractionResult.PASS;
        });

        // The three pre-step hooks share one try block, so if track snapping throws, drag
        // compensation and the balloon tether are skipped for that step.
        PodEvents.beforeStep((solver, dt) -> {
            // Failures are logged instead of propagating into the physics step.
            try {
                dev.samp.sampcoasters.track.cart.CoasterCartTrackSnap.onPrePhysicsTick(solver, dt);
                RivetCartDragCompensation.onPrePhysicsTick(solver, dt);
                BalloonTetherController.onPrePhysicsTick(solver, dt);
            } catch (Throwable t) {
                CoasterDiag.log("pre-physics tick", t);
            }
        });
        // Train link constraints run after the physics step, once the solver has moved the carts.
        PodEvents.afterStep((solver, dt) -> {
            try {
                CoasterCartTrainLinkConstraint.onPostPhysicsTick(solver, dt);
            } catch (Throwable t) {
                CoasterDiag.log("post-physics tick", t);
            }
        });

        // A failure while registering display sources is logged and does not stop the rest of
        // initialization.
        try { dev.samp.sampcoasters.display.CoasterDisplaySources.register(); }
        catch (Throwable t) { CoasterDiag.log("display link sources", t); }

        // Reads the Minecraft version from the Fabric loader and prints "?" when no "minecraft"
        // mod container is found.
        LOGGER.info("SampCoasters loaded (Minecraft {}, Fabric).",
            FabricLoader.getInstance().getModContainer("minecraft").map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?"));
    }

}
