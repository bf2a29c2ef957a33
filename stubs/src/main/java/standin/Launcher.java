// Stands in for the game's launcher and integrated server: starts the mods as a single-player game does, runs one
// world with one operator player at 20 ticks a second, and takes that player's commands and hand actions as lines.
package standin;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.zurrtum.create.AllBlockEntityTypes;
import com.zurrtum.create.AllBlocks;
import com.zurrtum.create.AllDataComponents;
import com.zurrtum.create.AllItems;
import com.zurrtum.create.client.ponder.foundation.PonderIndex;
import com.zurrtum.create.content.contraptions.actors.seat.SeatEntity;
import com.terraformersmc.modmenu.api.ModMenuApi;
import cc.cassian.rrv.api.ReliableRecipeViewerClientPlugin;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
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
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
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
            + " use <x> <y> <z> <face>, attack|break|block <x> <y> <z>, tick <n> or stop.");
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
            each.playerPlace = Launcher::shownAt;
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

    /** The physics library's world place of a point (see {@link #shownAt}). */
    private static Method toWorld;

    /**
     * Where the player is seen in the world, around which it keeps chunks loaded: a rider in a pod's zone where the pod
     * shows that place. The library is asked by name, standing in for its chunk-loading hook.
     */
    private static Vec3 shownAt(ServerPlayer p) {
        try {
            if (toWorld == null) toWorld = Class.forName("dev.samp.sampphysics.api.PodWorld").getMethod("toWorld", Level.class, Position.class);
            return (Vec3) toWorld.invoke(null, p.level(), p.position());
        } catch (ReflectiveOperationException e) { // no physics library: the player's own place
            return p.position();
        }
    }

    /** Ticks 20 times a second on its own thread until stopped. */
    public void clock() {
        Thread thread = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                synchronized (this) {
                    if (running) tickOnce();
                }
                next = Math.max(next + 50_000_000L, System.nanoTime());
                LockSupport.parkNanos(next - System.nanoTime());
            }
        }, "Server thread");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((t, e) -> { // a tick that throws crashes the game
            e.printStackTrace();
            System.exit(1);
        });
        thread.start();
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
                case "dimension" -> dimension(Identifier.parse(a[1]), out);
                case "stop" -> stop();
                default -> out.append("Unknown verb ").append(a[0])
                    .append(": use /<command>, give, use, attack, break, tick, block or stop\n");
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
            r = client.gameMode.useItemOn(localPlayer, hand, hit);
            if (r == InteractionResult.PASS || r.consumesAction()) {
                r = player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
            }
            if (r != InteractionResult.PASS && r != InteractionResult.TRY_WITH_EMPTY_HAND) break;
        }
        held(client.options.keyUse);
        out.append("Use: ").append(r).append('\n');
    }

    /** A left click on the face toward the player: the client's and server's attack events; in creative it breaks. */
    private void attack(BlockPos pos, StringBuilder out) {
        Vec3 d = player.getEyePosition().subtract(Vec3.atCenterOf(pos));
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        Direction face = ay >= ax && ay >= az ? (d.y > 0 ? Direction.UP : Direction.DOWN)
            : ax >= az ? (d.x > 0 ? Direction.EAST : Direction.WEST) : (d.z > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockHitResult hit = aimAt(pos, face);
        pos = hit.getBlockPos();
        face = hit.getDirection();
        AttackBlockCallback attack = AttackBlockCallback.EVENT.invoker();
        InteractionResult r = attack.interact(localPlayer, client.level, InteractionHand.MAIN_HAND, pos, face);
        if (r == InteractionResult.PASS) r = attack.interact(player, player.level(), InteractionHand.MAIN_HAND, pos, face);
        if (r == InteractionResult.PASS && player.isCreative()) player.gameMode.destroyBlock(pos);
        held(client.options.keyAttack);
        out.append("Attack: ").append(r).append('\n');
    }

    /**
     * Looks at the middle of the cell's face, then (meeting nothing) at the middle of the cell, and lets the game's
     * pick say what is under the crosshair; the stand-in world has no ground, so where the pick meets nothing (or
     * nothing within reach) the cell's face is clicked as if the cell were solid.
     */
    private BlockHitResult aimAt(BlockPos pos, Direction face) {
        Vec3 faceMiddle = Vec3.atCenterOf(pos).add(face.getUnitVec3().scale(0.5));
        for (Vec3 at : new Vec3[] {faceMiddle, Vec3.atCenterOf(pos)}) {
            aim(at);
            client.pick(1.0F);
            if (client.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) return hit;
        }
        aim(faceMiddle);
        client.hitResult = new BlockHitResult(faceMiddle, face, pos, false);
        return (BlockHitResult) client.hitResult;
    }

    /** The mouse button of a click stays down through one client tick, whose handlers see it held. */
    private void held(KeyMapping key) {
        key.setDown(true);
        client.tick();
        key.setDown(false);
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

    /** Turns the player's head to look at the point, as a player clicking there does. */
    private void aim(Vec3 at) {
        Vec3 d = at.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        syncClient();
    }

    /** What the server tells the client of its player: place, look, game mode and inventory. */
    private void syncClient() {
        localPlayer.setPos(player.position());
        localPlayer.setYRot(player.getYRot());
        localPlayer.setXRot(player.getXRot());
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
