/*
 * Draws every quad of a block state model into the entity block cutout layer of a CoasterBuffer,
 * in white at a caller-given light. render collects the model's parts with a fixed seed, then emit
 * pushes each part's unculled quads followed by its quads for each face direction. The random
 * source, part list and quad settings are static objects reused by every call, so calls must not
 * overlap.
 */
package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;

import dev.samp.sampcoasters.client.render.CoasterBuffer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/**
 * Renders the quads of a block state model into the entity block cutout buffer,
 * with white color and the given light.
 */
@Environment(EnvType.CLIENT)
public final class CoasterOutlinerModel {

    private static final RandomSource RANDOM = RandomSource.create();
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final List<BlockStateModelPart> PARTS = new ArrayList<>();
    private static final QuadInstance QUAD = new QuadInstance();

    private CoasterOutlinerModel() {
    }

    public static void render(CoasterBuffer buffer, PoseStack.Pose pose, BlockStateModel model, int light) {
        if (model == null) {
            return;
        }
        PARTS.clear();
        // Seeding to 0 before collecting makes the part choice repeat identically from call to
        // call.
        RANDOM.setSeed(0);
        model.collectParts(RANDOM, PARTS);
        if (PARTS.isEmpty()) {
            return;
        }
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockCutout());
        // -1 is 0xFFFFFFFF, so every channel, alpha included, is at full value.
        QUAD.setColor(-1);
        QUAD.setLightCoords(light);
        for (BlockStateModelPart part : PARTS) {
            emit(vc, pose, part.getQuads(null));
            // All six directions are emitted with no culling test.
            for (Direction dir : DIRECTIONS) {
                emit(vc, pose, part.getQuads(dir));
            }
        }
    }

    private static void emit(VertexConsumer vc, PoseStack.Pose pose, List<BakedQuad> quads) {
        for (int i = 0; i < quads.size(); i++) {
            vc.putBakedQuad(pose, quads.get(i), QUAD);
        }
    }
}
