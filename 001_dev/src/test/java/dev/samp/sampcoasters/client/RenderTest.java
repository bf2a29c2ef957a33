package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.catnip.render.DefaultSuperRenderTypeBuffer;
import com.zurrtum.create.client.flywheel.api.instance.Instance;
import com.zurrtum.create.client.flywheel.api.visualization.VisualizationManager;
import com.zurrtum.create.client.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.balloon.BalloonBlockEntity;
import dev.samp.sampcoasters.balloon.BalloonResolve;
import dev.samp.sampcoasters.client.cart.CoasterPodLayer;
import dev.samp.sampcoasters.track.cart.CartTestBase;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodRendering;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/**
 * In the frames the client renders, the anchors' Flywheel visuals keep the track's instances in the instancing
 * the stand-in gives (none left over by rebuilds, none once the track is gone or Flywheel's backend is off, when the CPU
 * track pass runs instead); Create's outline pass draws the chain lift and the tether of a balloon on the cart; the
 * library renders the pods in the frame, with the layers the mod registers; the mod's layer draws the balloons (in
 * their colour) and rivets (unless hidden) the library leaves out.
 */
class RenderTest extends PodTestBase {
    /** Vertices Create's outline pass draws, by the render types it asks for. */
    private static Map<String, Integer> outlinePass() {
        Minecraft mc = Minecraft.getInstance();
        Map<String, Integer> vertices = new HashMap<>();
        Outliner.getInstance().renderOutlines(mc, new PoseStack(), new DefaultSuperRenderTypeBuffer() {
            @Override
            public VertexConsumer getBuffer(RenderType type) {
                vertices.putIfAbsent(type.toString(), 0);
                return (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(), new Class<?>[] {VertexConsumer.class},
                    (self, method, args) -> {
                        if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
                        if (method.getName().equals("addVertex")) vertices.merge(type.toString(), 1, Integer::sum);
                        return self;
                    });
            }
        }, mc.gameRenderer.mainCamera().position(), 1);
        return vertices;
    }

    /** The instances the anchors' visuals hold, checked against all the live ones of the stand-in's instancing. */
    private static int instances(VisualizationManagerImpl flywheel, BlockPos... anchors) {
        List<Instance> held = new ArrayList<>();
        for (BlockPos p : anchors) flywheel.visual(Minecraft.getInstance().level.getBlockEntity(p)).collectCrumblingInstances(held::add);
        assertEquals(held.size(), flywheel.liveInstances());
        return held.size();
    }

    @Test
    void drawsInstancedAndCpu() {
        BlockPos a = new BlockPos(0, 63, 2), b = new BlockPos(0, 63, 12);
        track(a, b);
        game.run("give minecraft:iron_chain 16");
        game.run("use 0 63 2 up");
        game.tick(10);
        game.run("use 0 63 12 up"); // the preview follows the crosshair on the next tick; then the click commits
        game.tick(10);
        game.run("use 0 63 12 up");
        game.tick(2);
        cartOn(a);
        game.tick(10); // the client waits 10 ticks before another use of its key
        game.run("give sampcoasters:red_balloon");
        game.run("use 0 64 2 up");
        game.tick(10);

        var flywheel = (VisualizationManagerImpl) VisualizationManager.get(Minecraft.getInstance().level);
        assertTrue(instances(flywheel, a, b) > 10, "ties, rails, beam and plates");
        Map<String, Integer> drawn = outlinePass();
        assertTrue(drawn.getOrDefault("entity_cutout[sampcoasters:textures/block/chain_lift/chain.png]", 0) > 0, "chain lift ribbon");
        assertTrue(drawn.getOrDefault("ponder_outline_translucent[minecraft:textures/block/white_concrete.png]", 0) > 0, "tether");
        System.setProperty("flywheel.backend", "off");
        try {
            game.tick(1); // the CPU track pass draws instead (its meshes are empty here: the models are not loaded)
            assertEquals(0, flywheel.liveInstances());
        } finally {
            System.clearProperty("flywheel.backend");
        }
        game.run("break 0 63 2");
        game.tick(1);
        assertEquals(0, instances((VisualizationManagerImpl) VisualizationManager.get(Minecraft.getInstance().level), b));
        assertTrue(CoasterDiag.recent().stream().noneMatch(line -> line.contains("RENDER")), CoasterDiag.recent()::toString);
    }

    @Test
    void podsAreRenderedInTheFrameWithTheirLayers() {
        Set<UUID> layered = new HashSet<>();
        PodRendering.addLayer((pod, stack, collector, partial) -> layered.add(pod.id()));
        track(new BlockPos(30, 63, 2), new BlockPos(30, 63, 8));
        ServerPod cart = CartTestBase.placeCart(new BlockPos(30, 63, 2));
        game.tick(3);
        String told = game.run("/sampphysics render");
        assertTrue(told.contains("Pods rendered:") && !told.contains("No pod was rendered"), told);
        assertFalse(told.contains("Block sides handed to the game last frame: 0."), "the cart's block sides are counted: " + told);
        assertTrue(layered.contains(cart.id()), "the registered layers run on the cart");

        // The mod's layer draws what the library leaves out: a dyed balloon on the cart in its colour, a rivet only
        // while one is in hand (the rivet toggle hides it otherwise).
        run("give sampcoasters:red_balloon");
        use(CartTestBase.cell(cart), "up");
        game.tick(10);
        run("give sampcoasters:rivet");
        use(CartTestBase.cell(cart), "north");
        game.tick(10);
        Pod balloon = Pods.in(level()).all().stream().filter(p -> BalloonResolve.isBalloonPod(p) && shown(p).distanceTo(shown(cart)) < 4)
            .findFirst().orElseThrow();
        run("give minecraft:blue_dye");
        use(BlockPos.containing(shown(balloon)), "up");
        game.tick(10);
        int dyed = 0xFF000000 | ((BalloonBlockEntity) balloon.zone().localBlocks().getBlockEntity(BlockPos.ZERO)).color();
        assertTrue(dyed != (0xFF000000 | BalloonBlockEntity.DEFAULT_COLOR), "dyed");
        List<Integer> drawn = layerColours();
        assertTrue(drawn.contains(dyed) && !drawn.contains(0xFFFFFFFF), drawn::toString);
        run("give sampcoasters:rivet");
        assertTrue(layerColours().contains(0xFFFFFFFF), "the rivet is drawn while held");
    }

    /** The vertex colours the mod's pod layer draws on the client's pods. */
    private static List<Integer> layerColours() {
        Minecraft mc = Minecraft.getInstance();
        List<Integer> colours = new ArrayList<>();
        VertexConsumer recorder = (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(), new Class<?>[] {VertexConsumer.class},
            (self, method, args) -> {
                if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
                if (method.getName().equals("setColor") && args.length == 1) colours.add((Integer) args[0]);
                return self;
            });
        SubmitNodeCollector collector = new SubmitNodeCollector() {
            @Override
            public void submitCustomGeometry(PoseStack stack, RenderType type, CustomGeometryRenderer renderer) {
                renderer.render(stack.last(), recorder);
            }

            @Override
            public void submitMovingBlock(PoseStack stack, MovingBlockRenderState state, int outlineColor) {
            }
        };
        for (Pod pod : Pods.in(mc.level).all()) new CoasterPodLayer().render((ClientPod) pod, new PoseStack(), collector, 1);
        return colours;
    }
}
