package dev.samp.sampcoasters.client.cart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.balloon.BalloonBlockEntity;
import dev.samp.sampcoasters.client.render.CoasterCartModels;
import dev.samp.sampcoasters.client.rivet.RivetTransparency;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.PodLayer;
import dev.samp.sampphysics.api.PodRendering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The coaster pod layer. Two kinds of content:
 *
 * <ul>
 *   <li><b>Left-out blocks</b> — rivets ({@link SampCoastersBlocks#RIVET}), unless hidden by the rivet
 *       toggle, and red balloons tinted by their block entity's colour.</li>
 *   <li><b>The cart</b> — for cart pods, the bottom model plus the wheel axis, spun by the pod's speed.</li>
 * </ul>
 */
public final class CoasterPodLayer implements PodLayer {

    /**
     * Shared generator, reseeded to 0 before every collectParts. Each frame then picks the same
     * model parts and random variants don't flicker.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final float TWO_PI = (float) (Math.PI * 2);
    private static final int WHITE = 0xFFFFFFFF;

    /** Per-pod wheel angle, integrated from the pod's speed; cleared once it holds more than 256 entries. */
    private final Map<UUID, Float> wheelSpin = new HashMap<>();

    @Override
    public void render(ClientPod pod, PoseStack poseStack, SubmitNodeCollector collector, float partialTick) {
        Minecraft mc = Minecraft.getInstance();

        // Left-out blocks, placed relative to the zone centre.
        BlockPos zoneCenter = pod.zone().center();
        for (BlockPos at : PodRendering.leftOut(pod)) {
            BlockState state = pod.getLevel().getBlockState(at);
            // Only rivets and red balloons are drawn here; anything else is skipped.
            int color;
            // Rivets draw untinted. Balloons take their colour. Any other left-out block is not
            // drawn by this layer.
            if (state.is(SampCoastersBlocks.RIVET.get())) {
                // Rivets can be hidden by the client-side rivet toggle.
                if (RivetTransparency.hidden(mc)) continue;
                color = WHITE;
            } else if (state.is(SampCoastersBlocks.RED_BALLOON.get())) {
                // Balloons are tinted fully opaque with the block entity's colour.
                color = 0xFF000000 | (balloonColor(pod, at) & 0x00FFFFFF);
            } else {
                continue;
            }
            poseStack.pushPose();
            // Offsets are taken from the zone centre. A block at (10, 64, 5) with centre (8, 64,
            // 8) is drawn at (2, 0, -3).
            poseStack.translate(at.getX() - zoneCenter.getX(), at.getY() - zoneCenter.getY(),
                    at.getZ() - zoneCenter.getZ());
            submit(collector, poseStack, mc.getModelManager().getBlockStateModelSet().get(state),
                    color, PodRendering.light(pod, at));
            poseStack.popPose();
        }

        // Cart pods: draw the bottom model, then the wheel axis rolled about the x axis by the pod's speed.
        if (!CoasterCartResolve.isCartPod(pod)) return;
        int cl = PodRendering.light(pod, zoneCenter);
        submit(collector, poseStack, CoasterCartModels.BOTTOM.get(), WHITE, cl);
        float speed = 0.0f;
        try {
            // Speed is the velocity magnitude at the zone centre, so it is never negative. Any
            // failure leaves it at 0.
            speed = (float) pod.velocityAt(pod.pose().toWorld(Vec3.atCenterOf(zoneCenter))).length();
        } catch (Throwable ignored) {
            // speed stays 0 — wheels don't turn
        }
        // The map gains an entry per cart id. Clearing it restarts every wheel from angle 0 on the
        // next frame.
        if (wheelSpin.size() > 256) wheelSpin.clear();
        // The first call stores speed × 0.08 as is. Later calls add it and wrap into [0, 2π). At
        // speed 10 the wheels turn 0.8 rad per render call.
        float spin = wheelSpin.merge(pod.id(), speed * 0.08f, (a, b) -> (a + b) % TWO_PI);
        // Translate to the axle, rotate, translate back. The wheel axis then spins in place
        // instead of about the model origin.
        poseStack.pushPose();
        // Rotate about the axle through (0.5, 0.5) in the model's y/z plane.
        poseStack.translate(0.0f, 0.5f, 0.5f);
        McClientCompat.rotate(poseStack, Axis.XP.rotation(spin));
        poseStack.translate(0.0f, -0.5f, -0.5f);
        submit(collector, poseStack, CoasterCartModels.WHEEL_AXIS.get(), WHITE, cl);
        poseStack.popPose();
    }

    /** Emit every quad in {@code quads} with the shared colour and light. */
    private static void emit(VertexConsumer vc, PoseStack.Pose pose, List<BakedQuad> quads, QuadInstance quad) {
        // Indexed loop over the quad list. All quads share one colour and light instance.
        for (int i = 0; i < quads.size(); i++) vc.putBakedQuad(pose, quads.get(i), quad);
    }

    /** The balloon's colour from its {@link BalloonBlockEntity}; a default red if it's missing or unreadable. */
    private static int balloonColor(ClientPod pod, BlockPos at) {
        try {
            // A missing or non-balloon block entity gives the default red. The caller adds the
            // alpha.
            if (!(pod.getLevel().getBlockEntity(at) instanceof BalloonBlockEntity balloon)) return 0xE0392F;
            return balloon.color();
        } catch (Throwable t) {
            return 0xE0392F;
        }
    }

    /** Submit one model as cutout custom geometry, with parts collected using a fixed seed. */
    private static void submit(SubmitNodeCollector collector, PoseStack poseStack, BlockStateModel model,
        int color, int light) {
        // A null model or one with no parts submits nothing.
        if (model == null) return;
        List<BlockStateModelPart> parts = new ArrayList<>();
        RANDOM.setSeed(0L);
        model.collectParts(RANDOM, parts);
        if (parts.isEmpty()) return;
        // Parts, colour and light are captured now. The collector runs the callback later.
        collector.submitCustomGeometry(poseStack, PonderRenderTypes.getEntityBlockCutout(), (pose, vc) -> {
            QuadInstance quad = new QuadInstance();
            quad.setColor(color);
            quad.setLightCoords(light);
            for (BlockStateModelPart part : parts) {
                // The null-direction quads are the unculled ones. Every face direction follows,
                // since nothing here culls against neighbours.
                emit(vc, pose, part.getQuads(null), quad);
                for (Direction dir : DIRECTIONS) {
                    emit(vc, pose, part.getQuads(dir), quad);
                }
            }
        });
    }
}
