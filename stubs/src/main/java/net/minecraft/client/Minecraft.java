// Stand-in for Minecraft's client singleton: level, player, options, GUI and screen, renderers, task queue, and the client
// tick with the frame rendered after it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.CrashReport;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Tutorial tutorial = new Tutorial();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private IntegratedServer server;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Joins the single-player game: the connection to the in-process server and the client's level and player. */
    public void join(IntegratedServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.server = server;
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.gameMode = level == null ? null : new MultiPlayerGameMode(this);
    }

    /**
     * One client tick between Fabric's start- and end-of-tick events: the queued tasks, the mouse buttons in game, the
     * level, the screen and the sounds; then one frame is rendered, as the game renders between ticks.
     */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runAllTasks();
        if (gui.screen() == null && gameMode != null && player != null) attackKey();
        if (level != null) level.tick();
        if (gui.screen() != null) gui.screen().tick();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        gameRenderer.render(getDeltaTracker(), true);
    }

    /**
     * The attack and pick buttons: each press of attack starts an attack, each press of pick picks; while attack is held
     * (and no press broke a block at once) the attack goes on, else breaking stops.
     */
    private void attackKey() {
        boolean broke = false;
        while (options.keyAttack.consumeClick()) broke |= startAttack();
        while (options.keyPickItem.consumeClick()) pickBlock();
        continueAttack(!broke && options.keyAttack.isDown());
    }

    /** Starts breaking the block under the crosshair, if it is not air; true when that broke it at once. */
    private boolean startAttack() {
        if (!(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK || level.getBlockState(hit.getBlockPos()).isAir())
            return false;
        gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        return level.getBlockState(hit.getBlockPos()).isAir();
    }

    /** A tick of the attack button: held on a block under the crosshair, breaking goes on; else it stops. */
    private void continueAttack(boolean down) {
        if (down && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && !level.getBlockState(hit.getBlockPos()).isAir())
            gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection());
        else gameMode.stopDestroyBlock();
    }

    /** The middle click on the block under the crosshair: the server is asked for it (it puts its stack in the hand). */
    private void pickBlock() {
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && !level.getBlockState(hit.getBlockPos()).isAir())
            connection.send(new ServerboundPickItemFromBlockPacket(hit.getBlockPos(), false));
    }

    /** What the crosshair is on: the player's pick from the camera entity, kept in hitResult. */
    public void pick(float partialTick) {
        Entity camera = getCameraEntity();
        if (camera == null || level == null || player == null) return;
        hitResult = player.raycastHitResult(partialTick, camera);
    }

    /** Queues work for the next client tick, as the game thread would run it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued work (what the server sent), and what it queues, until none is left. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return server;
    }

    public boolean isLocalServer() {
        return server != null;
    }

    public Entity getCameraEntity() {
        return player;
    }

    public DeltaTracker getDeltaTracker() {
        // One frame is rendered after each tick and none between, so the view always sits on the latest tick.
        return runsNormally -> 1.0F;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** The client's own details in a crash report: the launched version and (as Fabric adds) the loaded mods. */
    public CrashReport fillReport(CrashReport report) {
        StringBuilder mods = new StringBuilder();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            mods.append("\n\t\t").append(mod.getMetadata().getId()).append(": ").append(mod.getMetadata().getName()).append(' ')
                .append(mod.getMetadata().getVersion().getFriendlyString());
        }
        report.getSystemReport().setDetail("Launched Version", "Fabric");
        report.getSystemReport().setDetail("Fabric Mods", mods.toString());
        return report;
    }

    /**
     * The game's end on a crash: the report, filled in, is saved as crash-reports/crash-(time)-client.txt in the game
     * folder; returns that file (the host then stops the game).
     */
    public static Path crash(Minecraft minecraft, Path gameDirectory, CrashReport report) {
        minecraft.fillReport(report);
        Path file = gameDirectory.resolve("crash-reports")
            .resolve("crash-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + "-client.txt");
        report.saveToFile(file);
        return report.getSaveFile();
    }

    public boolean hasShiftDown() {
        return InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }
}
