// Stands in for the game's launcher and integrated server: starts the mods as a single-player game does, runs one
// world with one operator player at 20 ticks a second, and takes that player's commands and hand actions as lines.
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.zurrtum.create.AllBlockEntityTypes;
import com.zurrtum.create.AllBlocks;
import com.zurrtum.create.AllDataComponents;
import com.zurrtum.create.AllItems;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.client.ponder.foundation.PonderIndex;
import com.zurrtum.create.client.ponder.foundation.PonderScene;
import com.zurrtum.create.content.contraptions.actors.seat.SeatEntity;
import com.terraformersmc.modmenu.api.ModMenuApi;
import cc.cassian.rrv.api.ReliableRecipeViewerClientPlugin;
import com.zurrtum.create.client.catnip.gui.widget.AbstractSimiWidget;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.registration.RecipeRegistration;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.CrashReport;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.Configuration;
import standin.mixin.GameClassLoader;

public final class Launcher {
    /** The physics library starts before the mods that use it. */
    private static final String LIBRARY = "sampphysics";
    /** Each mod's Mod Menu config screen, by mod id. */
    public static final Map<String, ConfigScreenFactory<?>> CONFIG_SCREENS = new ConcurrentHashMap<>();
    private static boolean modsStarted;
    private final Minecraft client = Minecraft.getInstance();
    private final Commands commands = new Commands();
    public final IntegratedServer server;
    public final ServerPlayer player;
    public final LocalPlayer localPlayer;
    /** What the mods' JEI plug-ins registered on joining. */
    public final RecipeRegistration jei = new RecipeRegistration();
    private volatile boolean running = true;
    private int seenServer, seenClient;
    /** Server block changes the client has not yet been sent. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    private SeatEntity clientSeat;

    /** args[0]: the world folder (default run/world); then one line of standard input per command or verb. */
    public static void main(String[] args) throws Exception {
        if (!(Launcher.class.getClassLoader() instanceof GameClassLoader)) { // as Fabric's loader: the game runs in Knot
            GameClassLoader game = new GameClassLoader(Launcher.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(game);
            game.loadClass(Launcher.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        Launcher game = start(Path.of(args.length > 0 ? args[0] : "run/world"));
        game.clock();
        System.out.println("World open; you are Player (operator) at 0.5 64 0.5. Type /<command>, give <item> [count],"
            + " use <x> <y> <z> <face>, attack|break|block <x> <y> <z>, tick <n>, key <name> down|up, shoot <x> <y> <z>,"
            + " ponder <item>, crash or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; game.running && (line = in.readLine()) != null; ) System.out.print(game.run(line));
        game.stop();
        System.exit(0);
    }

    /** Starts the mods (once per process) and opens the world in the folder, without the real-time clock. */
    public static Launcher start(Path world) {
        if (!(Launcher.class.getClassLoader() instanceof GameClassLoader)) {
            throw new IllegalStateException("The game runs in the mixin class loader: start Java with -Djava.system.class.loader="
                + GameClassLoader.class.getName() + " or through Launcher.main");
        }
        world = world.toAbsolutePath().normalize();
        Path game = world.getParent();
        if (System.getProperty("fabric.gameDir") == null) System.setProperty("fabric.gameDir", game.toString());
        if (System.getProperty("fabric.configDir") == null) System.setProperty("fabric.configDir", game.resolve("config").toString());
        startMods();
        return new Launcher(world);
    }

    private static synchronized void startMods() {
        if (modsStarted) return;
        modsStarted = true;
        // No window: GLFW calls on its null handle answer "released" and a zero cursor instead of failing the check.
        Configuration.DISABLE_CHECKS.set(true);
        try { // Create starts before the mods that build on it: its blocks, block entities, items and item data are registered
            for (Class<?> c : List.of(AllBlocks.class, AllBlockEntityTypes.class, AllItems.class, AllDataComponents.class)) {
                MethodHandles.lookup().ensureInitialized(c);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        FabricLoader loader = FabricLoader.getInstance();
        List<String> ids = new ArrayList<>();
        for (ModContainer mod : loader.getAllMods()) ids.add(mod.getMetadata().getId());
        ids.sort(Comparator.comparing((String id) -> !id.equals(LIBRARY)));
        for (String id : ids) loader.getEntrypoints(id, "main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        for (String id : ids) {
            loader.getEntrypoints(id, "client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Minecraft.getInstance());
        PonderIndex.registerAll();
        for (String id : ids) {
            for (ModMenuApi api : loader.getEntrypoints(id, "modmenu", ModMenuApi.class)) {
                CONFIG_SCREENS.put(id, api.getModConfigScreenFactory());
            }
        }
        for (ReliableRecipeViewerClientPlugin plugin : loader.getEntrypoints("rrv", ReliableRecipeViewerClientPlugin.class)) {
            plugin.onIntegrationInitialize();
        }
    }

    private Launcher(Path world) {
        server = new IntegratedServer(world, client);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        server.addLevel(new ServerLevel(server, Level.NETHER));
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() { },
            Commands.CommandSelection.INTEGRATED);
        for (ServerLevel each : server.getAllLevels()) {
            ServerLevelEvents.LOAD.invoker().onLevelLoad(server, each);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, level, uuid, "Player");
        player.setPos(0.5, 64, 0.5);
        server.setSingleplayerOwner(player.nameAndId());
        server.getPlayerList().op(player.nameAndId(), 4);
        server.getPlayerList().placeNewPlayer(player);
        level.updateChunks(); // the chunks around the player load as it comes
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, p -> ServerPlayNetworking.send(player, p), server);

        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, level.registryAccess());
        localPlayer = new LocalPlayer(clientLevel, player.getUUID(), player.getPlainTextName());
        clientLevel.addFreshEntity(localPlayer);
        ClientPacketListener connection = new ClientPacketListener(level.registryAccess(), packet -> server.execute(() -> {
            if (packet instanceof ServerboundPlayerActionPacket action) player.connection.handlePlayerAction(action);
            else if (packet instanceof ServerboundContainerClickPacket click) player.connection.handleContainerClick(click);
            else if (packet instanceof ServerboundContainerClosePacket close) player.connection.handleContainerClose(close);
            else if (packet instanceof ServerboundPlayerInputPacket input) player.connection.handlePlayerInput(input);
            else if (packet instanceof ServerboundMovePlayerPacket move) player.connection.handleMovePlayer(move);
            else if (packet instanceof ServerboundAcceptTeleportationPacket accept) player.connection.handleAcceptTeleportPacket(accept);
            else if (packet instanceof ServerboundPickItemFromBlockPacket pick) player.connection.handlePickItemFromBlock(pick);
        }));
        client.join(server, connection, clientLevel, localPlayer);
        syncClient();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, client);
        // The server's side: its packets and its level's chunks reach the client's task queue, then its block changes.
        player.connection.toClient = packet -> client.execute(() -> {
            if (client.level != null) receive(client.level, packet);
        });
        client.execute(() -> level.getChunks().forEach(chunk -> sendChunk(level, chunk, clientLevel)));
        for (ServerLevel each : server.getAllLevels()) mirror(each);
        for (IModPlugin plugin : FabricLoader.getInstance().getEntrypoints("jei_mod_plugin", IModPlugin.class)) {
            plugin.registerRecipes(jei);
        }
    }

    /**
     * What the client is told of a server level while the player is in it: the chunks it loads and unloads, and its
     * block changes (read when the client takes them, as the game sends a tick's changes together).
     */
    private void mirror(ServerLevel level) {
        level.chunkLoads = chunk -> toClient(level, to -> sendChunk(level, chunk, to));
        level.chunkUnloads = chunk -> toClient(level, to -> to.forgetChunk(chunk.getPos()));
        level.blockUpdates = pos -> {
            if (changed.isEmpty()) toClient(level, to -> {
                for (BlockPos p : List.copyOf(changed)) {
                    to.setBlock(p, level.getBlockState(p), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    BlockEntity be = level.getBlockEntity(p);
                    Packet<?> update = be == null ? null : be.getUpdatePacket();
                    if (update != null) receive(to, update);
                }
                changed.clear();
            });
            if (player.level() == level) changed.add(pos.immutable());
        };
    }

    /** Queues the client's handling of what the level sent, if the player is in that level and the client in the game. */
    private void toClient(ServerLevel level, java.util.function.Consumer<ClientLevel> handle) {
        if (player.level() == level) client.execute(() -> {
            if (client.level != null) handle.accept(client.level);
        });
    }

    /**
     * The player goes through a portal to the level of that id, as the game moves it: out of its level into the other
     * at the place that stands for where it was, the client's level switched to a new one of that dimension (the old
     * one's chunks forgotten, the new one's sent), then Fabric's after-change-world event.
     */
    private void dimension(Identifier id, StringBuilder out) {
        ServerLevel from = player.level(), to = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (to == null || to == from) {
            out.append(to == null ? "Unknown dimension " : "Already in ").append(id).append('\n');
            return;
        }
        client.tick(); // the client takes what the old level sent first
        // A nether block stands for 8 of the overworld's.
        double scale = (from.dimension() == Level.NETHER ? 8 : 1) / (to.dimension() == Level.NETHER ? 8.0 : 1);
        player.stopRiding();
        from.takeOut(player);
        player.setLevel(to);
        player.setPos(player.getX() * scale, player.getY(), player.getZ() * scale);
        to.addFreshEntity(player);

        ClientLevel old = client.level, now = new ClientLevel(to.dimension(), to.registryAccess());
        old.getChunks().forEach(chunk -> old.forgetChunk(chunk.getPos()));
        localPlayer.setLevel(now);
        now.addFreshEntity(localPlayer);
        client.join(server, client.getConnection(), now, localPlayer);
        syncClient();
        to.getChunks().forEach(chunk -> sendChunk(to, chunk, now));
        to.updateChunks(); // the chunks around the player load (and are sent) as it comes
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(player, from, to);
        out.append(String.format(java.util.Locale.ROOT, "You are in %s at %.2f %.2f %.2f%n", id, player.getX(), player.getY(), player.getZ()));
    }

    /** Ticks 20 times a second on its own thread until stopped. */
    public void clock() {
        Thread thread = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                synchronized (this) {
                    if (running) tickOnce();
                }
                next = waitUntilNextTick(next);
            }
        }, "Server thread");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((t, e) -> { // a tick that throws crashes the game
            e.printStackTrace();
            System.exit(1);
        });
        thread.start();
    }

    /**
     * Sleeps until the next tick is due (the game's name for this wait, which the mod's hang watchdog knows as idle);
     * returns when the one after it is due.
     */
    private static long waitUntilNextTick(long last) {
        long next = Math.max(last + 50_000_000L, System.nanoTime());
        LockSupport.parkNanos(next - System.nanoTime());
        return next;
    }

    public synchronized void tick(int n) {
        for (int i = 0; i < n; i++) tickOnce();
    }

    private void tickOnce() {
        server.tickServer();
        syncClient();
        client.tick();
    }

    /** Runs one line (a command or a verb) and returns what it printed and the messages the player got since. */
    public synchronized String run(String line) {
        String[] a = line.strip().split("\\s+");
        StringBuilder out = new StringBuilder();
        try {
            if (a[0].startsWith("/")) { // the client may answer a typed command itself; the rest goes to the server
                if (ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(line.strip().substring(1))) {
                    commands.performPrefixedCommand(source(), line.strip());
                }
            }
            else switch (a[0]) {
                case "" -> { }
                case "give" -> give(Identifier.parse(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1, out);
                case "use" -> use(pos(a), Direction.byName(a[4]), out);
                case "attack" -> attack(pos(a), out);
                case "break" -> out.append(!player.level().getBlockState(pos(a)).isAir()
                    && player.gameMode.destroyBlock(pos(a)) ? "Broken\n" : "Not broken\n");
                case "tick" -> tick(Integer.parseInt(a[1]));
                case "block" -> block(pos(a), out);
                case "key" -> key(a[1], a[2], out);
                case "shoot" -> shoot(new Vec3(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])), out);
                case "crash" -> crash(out);
                case "ponder" -> ponder(Identifier.parse(a[1]), out);
                case "useitem" -> useItem(out);
                case "useentity" -> useEntity(new Vec3(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])), out);
                case "pick" -> pickBlock(pos(a), out);
                case "tooltip" -> tooltip(Identifier.parse(a[1]), out);
                case "esc" -> esc(out);
                case "inventory" -> inventory(out);
                case "screen" -> screen(out);
                case "click" -> click(line.strip().substring(a[0].length()).replace("\"", "").strip(), out);
                case "slot" -> slot(Integer.parseInt(a[1]), a.length > 2 && a[2].equals("right"), out);
                case "dimension" -> dimension(Identifier.parse(a[1]), out);
                case "stop" -> stop();
                default -> out.append("Unknown verb ").append(a[0])
                    .append(": use /<command>, give, use, attack, break, tick, block, useitem, useentity, pick, tooltip, esc, inventory, screen,")
                    .append(" click, slot, dimension, key, shoot, ponder, crash or stop\n");
            }
        } catch (RuntimeException e) {
            out.append("Could not run '").append(line.strip()).append("': ").append(e).append('\n');
        }
        syncClient();
        seenServer = news(player.messages, seenServer, out);
        seenClient = news(localPlayer.messages, seenClient, out);
        return out.toString();
    }

    /** Saves and closes the world: disconnect, level unload, save, server stopped. */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        client.gui.setScreen(null); // leaving the world closes its screens
        client.join(null, null, null, null);
        client.tick();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        server.getPlayerList().saveAll();
        for (ServerLevel level : server.getAllLevels()) {
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
            level.save(null, true, false);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    private CommandSourceStack source() {
        return new CommandSourceStack(player::sendSystemMessage, player.position(), player.level(), player.permissions(),
            Component.literal(player.getPlainTextName()), server, player);
    }

    /** The stack goes into the hand: the selected hotbar slot, else the first empty one, else the inventory. */
    private void give(Identifier id, int count, StringBuilder out) {
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            out.append("Unknown item ").append(id).append('\n');
            return;
        }
        Inventory inv = player.getInventory();
        for (int i = 0; !inv.getSelectedItem().isEmpty() && i < 9; i++) inv.setSelectedSlot(i);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        if (inv.getSelectedItem().isEmpty()) inv.setItem(inv.getSelectedSlot(), stack);
        else inv.add(stack);
        out.append("Gave ").append(count).append(' ').append(id).append('\n');
    }

    /** A right click on the face: the client's use, then the server's, for the main hand and then the off hand. */
    private void use(BlockPos pos, Direction face, StringBuilder out) {
        BlockHitResult hit = aimAt(pos, face);
        InteractionResult r = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult onClient = client.gameMode.useItemOn(localPlayer, hand, hit);
            r = onClient;
            if (r == InteractionResult.PASS || r.consumesAction()) {
                r = player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
            }
            // A hand whose click the client consumed ends the click, whatever the server answers.
            if (onClient.consumesAction() || r != InteractionResult.PASS && r != InteractionResult.TRY_WITH_EMPTY_HAND) break;
        }
        held(client.options.keyUse);
        out.append("Use: ").append(r).append('\n');
    }

    /**
     * A left click on the face toward the player: the button is pressed for one client tick, whose client game mode
     * starts breaking the block under the crosshair (Fabric's attack events on the client, then on the server).
     */
    private void attack(BlockPos pos, StringBuilder out) {
        BlockHitResult hit = aimAt(pos, faceTowardEyes(pos));
        BlockPos at = hit.getBlockPos();
        Identifier was = BuiltInRegistries.BLOCK.getKey(client.level.getBlockState(at).getBlock());
        held(client.options.keyAttack);
        if (hit.getType() == HitResult.Type.MISS) out.append("Attacked with no block under the crosshair\n");
        else out.append("Attacked ").append(was).append(" at ").append(at.getX()).append(' ').append(at.getY()).append(' ').append(at.getZ()).append('\n');
    }

    /** The cell's face toward the player's eyes. */
    private Direction faceTowardEyes(BlockPos pos) {
        Vec3 d = player.getEyePosition().subtract(Vec3.atCenterOf(pos));
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        return ay >= ax && ay >= az ? (d.y > 0 ? Direction.UP : Direction.DOWN)
            : ax >= az ? (d.x > 0 ? Direction.EAST : Direction.WEST) : (d.z > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /**
     * Looks at the middle of the cell's face, then (meeting nothing) at the middle of the cell, and lets the game's
     * pick say what is under the crosshair; the stand-in world has no ground, so where the pick meets nothing (or
     * nothing within reach) the cell's face is clicked as if the cell were solid, unless its block has no shape (then the
     * pick's miss stands). Then the curve pick runs on the look just turned, as the start of the tick that reads it does.
     */
    private BlockHitResult aimAt(BlockPos pos, Direction face) {
        Vec3 faceMiddle = Vec3.atCenterOf(pos).add(face.getUnitVec3().scale(0.5));
        BlockHitResult hit = null;
        for (Vec3 at : new Vec3[] {faceMiddle, Vec3.atCenterOf(pos)}) {
            aim(at);
            client.pick(1.0F);
            if (client.hitResult instanceof BlockHitResult h && h.getType() == HitResult.Type.BLOCK) {
                hit = h;
                break;
            }
        }
        if (hit == null) {
            aim(faceMiddle);
            client.pick(1.0F);
            BlockState state = client.level.getBlockState(pos);
            if (state.isAir() || !state.getShape(client.level, pos).isEmpty()) client.hitResult = new BlockHitResult(faceMiddle, face, pos, false);
            hit = (BlockHitResult) client.hitResult;
        }
        TrackBlockOutline.pickCurves(client);
        return hit;
    }

    /** The mouse button of a click stays down through one client tick, whose handlers see it held. */
    private void held(KeyMapping key) {
        key.setDown(true);
        client.tick();
        key.setDown(false);
    }

    /**
     * Ponder opened for the item, as its tooltip's key does: each of its scenes is built and played to its end (drawing
     * nothing); prints each scene's id and how many instructions it ran.
     */
    private void ponder(Identifier item, StringBuilder out) {
        List<PonderScene> scenes = PonderIndex.compile(item, client.level.registryAccess());
        if (scenes.isEmpty()) out.append("No Ponder scenes for ").append(item).append('\n');
        for (PonderScene scene : scenes) {
            scene.begin();
            for (int t = 0; !scene.isFinished() && t < 72_000; t++) scene.tick();
            out.append("Ponder scene ").append(scene.getId()).append(": ").append(scene.getInstructionsRun()).append(" instructions")
                .append(scene.isFinished() ? "" : ", not finished after an hour").append('\n');
        }
    }

    /** The game's debug crash (F3+C held): its report is saved under crash-reports/ of the game folder, and the game stops. */
    private void crash(StringBuilder out) {
        CrashReport report = new CrashReport("Manually triggered debug crash", new Throwable("Manually triggered debug crash"));
        Path file = Minecraft.crash(client, FabricLoader.getInstance().getGameDir(), report);
        out.append("#@!@# Game crashed! Crash report saved to: #@!@# ").append(file).append('\n');
        stop();
    }

    /** An arrow from the player's eyes toward the point, at a full bow's speed; the server's ticks fly it. */
    private void shoot(Vec3 at, StringBuilder out) {
        aim(at);
        Arrow arrow = new Arrow(player.level(), player);
        Vec3 d = at.subtract(arrow.position());
        arrow.shoot(d.x, d.y, d.z, 3.0F, 0.0F);
        player.level().addFreshEntity(arrow);
        out.append("Shot an arrow toward ").append(at.x).append(' ').append(at.y).append(' ').append(at.z).append('\n');
    }

    /**
     * Presses or releases the keyboard key of one of the game's movement key mappings, or the attack button (on what the
     * crosshair was last aimed at); the client reads it each tick.
     */
    private void key(String name, String state, StringBuilder out) {
        KeyMapping key = switch (name) {
            case "forward" -> client.options.keyUp;
            case "back" -> client.options.keyDown;
            case "left" -> client.options.keyLeft;
            case "right" -> client.options.keyRight;
            case "jump" -> client.options.keyJump;
            case "sneak" -> client.options.keyShift;
            case "attack" -> client.options.keyAttack;
            default -> null;
        };
        if (key == null || !state.equals("down") && !state.equals("up")) {
            out.append("Usage: key forward|back|left|right|jump|sneak|attack down|up\n");
            return;
        }
        if (key.getKey().type() == InputConstants.Type.KEYSYM) InputConstants.setKeyDown(key.getKey().getValue(), state.equals("down"));
        key.setDown(state.equals("down"));
        out.append(state.equals("down") ? "Holding " : "Released ").append(name).append('\n');
    }

    /** A right click with nothing targeted: the client's use of the held item, then the server's; main hand, then off hand. */
    private void useItem(StringBuilder out) {
        Vec3 eye = player.getEyePosition(), end = eye.add(player.getLookAngle().scale(player.blockInteractionRange()));
        client.hitResult = BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
        InteractionResult r = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            r = client.gameMode.useItem(localPlayer, hand);
            if (r == InteractionResult.PASS || r.consumesAction()) {
                r = player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
            }
            if (r != InteractionResult.PASS) break;
        }
        held(client.options.keyUse);
        out.append("Use item: ").append(r).append('\n');
    }

    /**
     * A right click on the entity nearest the point within reach: the client's use-entity events (on its copy of the
     * entity, where it has one), then the server's, then the entity's own interaction; main hand, then off hand.
     */
    private void useEntity(Vec3 at, StringBuilder out) {
        Entity target = null;
        for (Entity e : player.level().getAllEntities()) {
            if (e == player || e.getBoundingBox().distanceToSqr(player.getEyePosition()) > Math.pow(player.entityInteractionRange(), 2)) continue;
            if (target == null || e.getBoundingBox().distanceToSqr(at) < target.getBoundingBox().distanceToSqr(at)) target = e;
        }
        if (target == null) {
            out.append("No entity within reach\n");
            return;
        }
        aim(target.getBoundingBox().getCenter());
        client.hitResult = new EntityHitResult(target, target.getBoundingBox().getCenter());
        Entity copy = null;
        for (Entity e : client.level.getAllEntities()) {
            if (e != localPlayer && e.getType() == target.getType() && e.position().distanceToSqr(target.position()) < 0.25) copy = e;
        }
        InteractionResult r = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            r = copy == null ? InteractionResult.PASS : client.gameMode.interact(localPlayer, copy, hand);
            if (r == InteractionResult.PASS || r.consumesAction()) {
                r = UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, target, null);
                if (r == InteractionResult.PASS) r = player.interactOn(target, hand);
            }
            if (r != InteractionResult.PASS) break;
        }
        held(client.options.keyUse);
        out.append("Use entity ").append(target.getType()).append(" at ").append(xyz(target.position())).append(": ").append(r).append('\n');
    }

    /** The middle click as the creative pick does: the block's clone stack (the block a pod shows there) goes into the hand. */
    private void pickBlock(BlockPos pos, StringBuilder out) {
        aimAt(pos, faceTowardEyes(pos));
        ItemStack before = player.getMainHandItem().copy();
        held(client.options.keyPickItem);
        server.runAllTasks();
        ItemStack stack = player.getMainHandItem();
        if (ItemStack.matches(before, stack)) {
            out.append("Nothing to pick\n");
            return;
        }
        BlockItemStateProperties props = stack.get(DataComponents.BLOCK_STATE);
        out.append("Picked ").append(stack).append(props == null ? "" : " " + props.properties()).append('\n');
    }

    /** The item's tooltip as built when its stack is hovered (Shift as the keyboard holds it). */
    private void tooltip(Identifier id, StringBuilder out) {
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            out.append("Unknown item ").append(id).append('\n');
            return;
        }
        for (Component line : new ItemStack(BuiltInRegistries.ITEM.getValue(id)).getTooltipLines()) out.append(line.getString()).append('\n');
    }

    /** The Escape key: in game it opens the pause menu; over a screen it closes that screen. */
    private void esc(StringBuilder out) {
        if (client.gui.screen() == null) client.gui.setScreen(new PauseScreen());
        else client.gui.screen().onClose();
        out.append(client.gui.screen() == null ? "Back in game" : "Screen: " + client.gui.screen().getTitle().getString()).append('\n');
    }

    /** The E key: the player's inventory, the creative one for a player in creative mode. */
    private void inventory(StringBuilder out) {
        Inventory inv = localPlayer.getInventory();
        client.gui.setScreen(client.gameMode.getPlayerMode().isCreative() ? new CreativeModeInventoryScreen(inv) : new InventoryScreen(localPlayer));
        out.append("Screen: ").append(client.gui.screen().getTitle().getString()).append('\n');
    }

    /** A text a screen drew in a frame, at its place. */
    private record Drawn(String text, int x, int y) {
    }

    /** One frame of the screen (or of one widget) with the mouse away: the texts it draws. */
    private static List<Drawn> frame(Consumer<GuiGraphicsExtractor> draw) {
        List<Drawn> drawn = new ArrayList<>();
        draw.accept(new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
                drawn.add(new Drawn(text.getString(), x, y));
            }

            @Override
            public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
                drawn.add(new Drawn(text, x, y));
            }

            @Override
            public void textWithBackdrop(Font font, Component text, int x, int y, int width, int argb) {
                drawn.add(new Drawn(text.getString(), x, y));
            }
        });
        return drawn;
    }

    private static boolean inside(Drawn t, AbstractWidget w) {
        return t.x() >= w.getX() && t.y() >= w.getY() && t.x() < w.getX() + w.getWidth() && t.y() < w.getY() + w.getHeight();
    }

    /**
     * What the player reads for a widget: {row label, own name, shown value}. The row label is the nearest text the
     * screen draws left of it on its row; its own name is its message, else the first line of its tooltip; its value is
     * the text drawn on it.
     */
    private static String[] read(Screen screen, AbstractWidget w, List<Drawn> drawn) {
        Drawn row = null;
        for (Drawn t : drawn) {
            if (t.x() < w.getX() && t.y() < w.getY() + w.getHeight() && t.y() + 9 > w.getY()
                && screen.children().stream().noneMatch(o -> inside(t, o)) && (row == null || t.x() > row.x())) row = t;
        }
        String own = w.getMessage().getString();
        if (own.isEmpty() && w.getTooltip() != null) own = w.getTooltip().message().getString();
        if (own.isEmpty() && w instanceof AbstractSimiWidget simi && !simi.getToolTip().isEmpty()) own = simi.getToolTip().get(0).getString();
        List<String> value = drawn.stream().filter(t -> inside(t, w)).sorted(Comparator.comparingInt(Drawn::y).thenComparingInt(Drawn::x))
            .map(Drawn::text).toList();
        return new String[] {row == null ? "" : row.text(), own, String.join(" ", value)};
    }

    private static String label(String[] read) {
        if (read[0].isEmpty() || read[1].isEmpty() || read[0].equalsIgnoreCase(read[1])) return read[0].isEmpty() ? read[1] : read[0];
        return read[0] + " / " + read[1];
    }

    /** The open screen: its title, each widget (label, shown value, whether active), and a menu's slots and carried stack. */
    private void screen(StringBuilder out) {
        Screen screen = client.gui.screen();
        if (screen == null) {
            out.append("No screen is open\n");
            return;
        }
        out.append("Screen: ").append(screen.getTitle().getString()).append('\n');
        List<Drawn> drawn = frame(g -> screen.extractRenderState(g, -1, -1, 1));
        for (AbstractWidget w : screen.children()) {
            if (!w.visible) continue;
            String[] read = read(screen, w, drawn);
            out.append("  ").append(label(read).isEmpty() ? "(no label)" : label(read));
            if (!read[2].isEmpty() && !read[2].equalsIgnoreCase(read[1])) out.append(": ").append(read[2]);
            out.append(w.active ? "" : " (inactive)").append('\n');
        }
        if (screen instanceof AbstractContainerScreen<?> menuScreen) {
            AbstractContainerMenu menu = menuScreen.getMenu();
            for (Slot slot : menu.slots) {
                if (!(slot.container instanceof Inventory) || slot.hasItem()) out.append("  slot ").append(slot.index).append(": ")
                    .append(slot.hasItem() ? slot.getItem() : "empty").append(slot.container instanceof Inventory ? " (inventory)" : "").append('\n');
            }
            if (!menu.getCarried().isEmpty()) out.append("  carried: ").append(menu.getCarried()).append('\n');
        }
    }

    /**
     * Presses the open screen's widget with that label (its row label, its own name, or both as `screen` shows them)
     * at its middle; for `label value` a slider is dragged from its left end until it shows the value, then released.
     */
    private void click(String what, StringBuilder out) {
        Screen screen = client.gui.screen();
        if (screen == null) {
            out.append("No screen is open\n");
            return;
        }
        List<Drawn> drawn = frame(g -> screen.extractRenderState(g, -1, -1, 1));
        String value = null;
        AbstractWidget w = widget(screen, what, drawn);
        if (w == null && what.lastIndexOf(' ') > 0) {
            value = what.substring(what.lastIndexOf(' ') + 1);
            w = widget(screen, what.substring(0, what.lastIndexOf(' ')), drawn);
        }
        if (w == null) {
            out.append("No widget labelled ").append(what).append(": see `screen`\n");
            return;
        }
        String label = label(read(screen, w, drawn));
        if (value != null && Double.isNaN(number(value))) {
            out.append(label).append(": ").append(value).append(" is not a number; left at ").append(shown(w)).append('\n');
            return;
        }
        if (value != null) {
            boolean set = slide(screen, w, value);
            out.append(label).append(" shows ").append(shown(w)).append(set ? "" : ": no place shows " + value).append('\n');
            return;
        }
        MouseButtonEvent at = mouse(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
        boolean taken = screen.mouseClicked(at, false);
        if (client.gui.screen() != null) client.gui.screen().mouseReleased(at);
        out.append(taken ? "Clicked " : "Nothing happened: ").append(label).append('\n');
    }

    private static AbstractWidget widget(Screen screen, String label, List<Drawn> drawn) {
        for (AbstractWidget w : screen.children()) {
            String[] read = read(screen, w, drawn);
            if (w.visible && (label.equalsIgnoreCase(label(read)) || label.equalsIgnoreCase(read[0]) || label.equalsIgnoreCase(read[1]))) return w;
        }
        return null;
    }

    /**
     * Drags the slider as a player does: pressed at its left end and moved along until it shows the value (a number
     * may be followed by its unit), then released there; a number that no place shows is reached from the nearest one
     * by the mouse wheel. A value it cannot show leaves it where it was.
     */
    private static boolean slide(Screen screen, AbstractWidget w, String value) {
        double y = w.getY() + w.getHeight() / 2.0, goal = number(value);
        String was = shown(w);
        int back = -1, near = -1;
        double nearGap = Double.MAX_VALUE;
        if (!screen.mouseClicked(mouse(w.getX(), y, 0), false)) return false;
        for (int x = w.getX(); x < w.getX() + w.getWidth(); x++) {
            screen.mouseDragged(mouse(x, y, 0), 1, 0);
            String shown = shown(w);
            if (shows(shown, value)) {
                screen.mouseReleased(mouse(x, y, 0));
                return true;
            }
            if (back < 0 && shown.equals(was)) back = x;
            if (Math.abs(number(shown) - goal) < nearGap) {
                nearGap = Math.abs(number(shown) - goal);
                near = x;
            }
        }
        int x = near < 0 ? Math.max(back, w.getX()) : near;
        screen.mouseDragged(mouse(x, y, 0), 0, 0);
        screen.mouseReleased(mouse(x, y, 0));
        for (int i = 0; i < 1000 && !Double.isNaN(goal) && !shows(shown(w), value); i++) {
            double before = number(shown(w));
            screen.mouseScrolled(w.getX() + w.getWidth() / 2.0, y, 0, Math.signum(goal - before));
            if (Math.abs(number(shown(w)) - goal) >= Math.abs(before - goal)) break;
        }
        return shows(shown(w), value);
    }

    private static MouseButtonEvent mouse(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, Minecraft.getInstance().hasShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0));
    }

    /** The text drawn on the widget. */
    private static String shown(AbstractWidget w) {
        return String.join(" ", frame(g -> w.extractRenderState(g, -1, -1, 1)).stream().map(Drawn::text).toList());
    }

    private static boolean shows(String shown, String value) {
        return shown.regionMatches(true, 0, value, 0, value.length()) && (shown.length() == value.length()
            || !Character.isDigit(shown.charAt(value.length())) && shown.charAt(value.length()) != '.');
    }

    /** The number the text starts with, else NaN. */
    private static double number(String text) {
        Matcher m = Pattern.compile("^-?\\d+(\\.\\d+)?").matcher(text);
        return m.find() ? Double.parseDouble(m.group()) : Double.NaN;
    }

    /** A click on the open menu's slot (right: the right button; Shift held: a quick move), as the mouse makes it there. */
    private void slot(int n, boolean right, StringBuilder out) {
        if (!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
            out.append("No menu is open\n");
            return;
        }
        if (n < 0 || n >= screen.getMenu().slots.size()) {
            out.append("No slot ").append(n).append('\n');
            return;
        }
        Slot slot = screen.getMenu().slots.get(n);
        MouseButtonEvent at = mouse(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, right ? 1 : 0);
        screen.mouseClicked(at, false);
        screen.mouseReleased(at);
        out.append("Clicked slot ").append(n).append('\n');
    }

    private static String xyz(Vec3 v) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", v.x, v.y, v.z);
    }

    /**
     * The block at the cell and its data; then, looking at the cell, the block the pick meets if it is no block of the
     * world around the player (one farther than the look reaches): one a pod shows there, at its place in the zone.
     */
    private void block(BlockPos pos, StringBuilder out) {
        describe(pos, out);
        aim(Vec3.atCenterOf(pos));
        client.pick(1.0F);
        BlockPos shown = client.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
            && hit.getLocation().distanceTo(player.getEyePosition()) > player.blockInteractionRange() + 1 ? hit.getBlockPos() : pos;
        if (!shown.equals(pos)) {
            out.append("Shown there by a pod: ").append(shown.getX()).append(' ').append(shown.getY()).append(' ').append(shown.getZ()).append('\n');
            describe(shown, out);
        }
    }

    private void describe(BlockPos pos, StringBuilder out) {
        ServerLevel level = player.level();
        out.append(level.getBlockState(pos)).append('\n');
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            out.append(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())).append(' ')
                .append(be.saveWithoutMetadata(level.registryAccess())).append('\n');
        }
    }

    /**
     * Turns the client player's head to look at the point, as a player clicking there does: in the frame its look is
     * read in (a rider's seat turns it), found from the looks of the angles along x, y and z. While it turns, each
     * side takes what the other sent: the server the turn from its move packet, after what the client sent before it.
     */
    private void aim(Vec3 at) {
        syncClient();
        client.runAllTasks();
        Vec3[] axes = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            localPlayer.setYRot(i == 0 ? -90 : 0);
            localPlayer.setXRot(i == 1 ? -90 : 0);
            axes[i] = localPlayer.getViewVector(1.0F);
        }
        Vec3 w = at.subtract(localPlayer.getEyePosition()), d = new Vec3(axes[0].dot(w), axes[1].dot(w), axes[2].dot(w));
        localPlayer.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        localPlayer.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        localPlayer.sendPosition(false);
        server.runAllTasks();
        syncClient();
    }

    /** What the server tells the client of its player: place, game mode and inventory (its look is the client's own). */
    private void syncClient() {
        localPlayer.setPos(player.position());
        if (client.gameMode != null) client.gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
        Inventory from = player.getInventory(), to = localPlayer.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i).copy());
        to.setSelectedSlot(from.getSelectedSlot());
        // The seat it rides (the only vehicle the mods put players on), as a client copy where the server has it.
        Entity vehicle = player.getVehicle();
        if (clientSeat != null && (vehicle == null || !clientSeat.position().equals(vehicle.position()))) {
            localPlayer.stopRiding();
            clientSeat.discard();
            clientSeat = null;
        }
        if (clientSeat == null && vehicle instanceof SeatEntity) {
            clientSeat = new SeatEntity(localPlayer.level(), vehicle.blockPosition());
            clientSeat.setPos(vehicle.getX(), vehicle.getY(), vehicle.getZ());
            localPlayer.level().addFreshEntity(clientSeat);
            localPlayer.startRiding(clientSeat, true, true);
        }
    }

    /** A chunk as the client gets it: the server's chunk packet. */
    private static void sendChunk(ServerLevel from, LevelChunk chunk, ClientLevel to) {
        receive(to, new ClientboundLevelChunkWithLightPacket(chunk, from.getLightEngine(), null, null));
    }

    /** The client's handling of a server packet: block-entity data is loaded into the client's block entity, a chunk taken in. */
    private static void receive(ClientLevel to, Packet<?> packet) {
        if (packet instanceof ClientboundBlockEntityDataPacket data) loadOnClient(to, data.getPos(), data.getType(), data.getTag());
        else if (packet instanceof ClientboundContainerSetSlotPacket slot) Minecraft.getInstance().getConnection().handleContainerSetSlot(slot);
        else if (packet instanceof ClientboundContainerClosePacket close) Minecraft.getInstance().getConnection().handleContainerClose(close);
        else if (packet instanceof ClientboundPlayerPositionPacket position) Minecraft.getInstance().getConnection().handleMovePlayer(position);
        // on the connection still open (one the client left takes no more)
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (packet instanceof ClientboundLevelChunkWithLightPacket chunk && connection != null) connection.handleLevelChunkWithLight(chunk);
    }

    private static void loadOnClient(ClientLevel to, BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        BlockEntity be = to.getBlockEntity(pos);
        if (be != null && be.getType() == type && !tag.isEmpty()) {
            be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, to.registryAccess(), tag));
        }
    }

    private static BlockPos pos(String[] a) {
        return new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    private static int news(List<Player.Message> messages, int seen, StringBuilder out) {
        for (Player.Message m : messages.subList(seen, messages.size())) {
            out.append(m.actionBar() ? "[action bar] " : "").append(m.text().getString()).append('\n');
        }
        return messages.size();
    }
}
