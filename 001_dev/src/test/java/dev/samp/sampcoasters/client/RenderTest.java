package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.catnip.render.DefaultSuperRenderTypeBuffer;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;
import com.zurrtum.create.client.flywheel.api.instance.Instance;
import com.zurrtum.create.client.flywheel.api.instance.InstanceHandle;
import com.zurrtum.create.client.flywheel.api.instance.InstanceType;
import com.zurrtum.create.client.flywheel.api.instance.Instancer;
import com.zurrtum.create.client.flywheel.api.instance.InstancerProvider;
import com.zurrtum.create.client.flywheel.api.model.Model;
import com.zurrtum.create.client.flywheel.api.visualization.VisualizationContext;
import com.zurrtum.create.client.flywheel.lib.visual.SimpleDynamicVisual;
import com.zurrtum.create.client.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import org.junit.jupiter.api.Test;

/**
 * Job 33: the anchor's Flywheel visual builds its instances (instanced path, driven here as Flywheel would, since the
 * stand-in has no instancing backend), and Create's outline pass draws the cart, the chain lift and the CPU track.
 */
class RenderTest extends PodTestBase {
    /** Flywheel's side for the visual: instancers that hand out live instances. */
    private static final class Instancing implements VisualizationContext, InstancerProvider {
        int live;

        @Override
        public InstancerProvider instancerProvider() {
            return this;
        }

        @Override
        public Vec3i renderOrigin() {
            return new Vec3i(0, 0, 0);
        }

        @Override
        public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model, int bias) {
            return new Instancer<>() {
                @Override
                public I createInstance() {
                    live++;
                    return type.create(new InstanceHandle() {
                        @Override public void setChanged() { }
                        @Override public void setDeleted() { live--; }
                        @Override public void setVisible(boolean visible) { }
                        @Override public boolean isVisible() { return true; }
                    });
                }

                @Override
                public void stealInstance(I instance) {
                }
            };
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void drawsInstancedAndCpu() {
        BlockPos a = new BlockPos(0, 63, 2);
        track(a, new BlockPos(0, 63, 12));
        game.run("give minecraft:iron_chain 16");
        game.run("use 0 63 2 up");
        game.tick(10);
        game.run("use 0 63 12 up"); // the preview follows the crosshair on the next tick; then the click commits
        game.tick(10);
        game.run("use 0 63 12 up");
        game.tick(2);
        cartOn(a);
        game.tick(5);
        Minecraft mc = Minecraft.getInstance();
        var anchor = (CoasterAnchorpointBlockEntity) mc.level.getBlockEntity(a);

        var visualizer = (SimpleBlockEntityVisualizer<CoasterAnchorpointBlockEntity>)
            SimpleBlockEntityVisualizer.get(SampCoastersBlocks.COASTER_ANCHORPOINT_BE.get());
        Instancing flywheel = new Instancing();
        var visual = visualizer.factory().create(flywheel, anchor, 1);
        ((SimpleDynamicVisual) visual).beginFrame(new SimpleDynamicVisual.Context() { });
        visual.updateLight(1);
        List<Instance> shown = new ArrayList<>();
        visual.collectCrumblingInstances(shown::add);
        assertTrue(shown.size() > 10, "ties, rails, beam and plates: " + shown.size());
        assertEquals(shown.size(), flywheel.live);
        visual.delete();
        assertEquals(0, flywheel.live);

        Map<String, int[]> vertices = new HashMap<>();
        Outliner.getInstance().renderOutlines(mc, new PoseStack(), new DefaultSuperRenderTypeBuffer() {
            @Override
            public VertexConsumer getBuffer(RenderType type) {
                int[] n = vertices.computeIfAbsent(type.toString(), t -> new int[1]);
                return new VertexConsumer() {
                    @Override public VertexConsumer addVertex(float x, float y, float z) { n[0]++; return this; }
                    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                    @Override public VertexConsumer setColor(int argb) { return this; }
                    @Override public VertexConsumer setUv(float u, float v) { return this; }
                    @Override public VertexConsumer setUv1(int u, int v) { return this; }
                    @Override public VertexConsumer setUv2(int u, int v) { return this; }
                    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
                    @Override public VertexConsumer setLineWidth(float width) { return this; }
                };
            }
        }, mc.gameRenderer.mainCamera().position(), 1);
        assertTrue(vertices.getOrDefault("entity_cutout[sampcoasters:textures/block/chain_lift/chain.png]", new int[1])[0] > 0,
            "chain lift ribbon");
        assertTrue(vertices.containsKey(PonderRenderTypes.getEntityBlockCutout().toString()), "CPU track pass");
        assertTrue(CoasterDiag.recent().stream().noneMatch(line -> line.contains("RENDER")), CoasterDiag.recent()::toString);
    }
}
