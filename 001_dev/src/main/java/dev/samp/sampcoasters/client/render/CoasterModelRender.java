/*
 * Draws baked block models into any CoasterBuffer by walking each model part's quads and pushing
 * them into one vertex consumer with a given pose, a white colour and a packed light value.
 * renderBlock and renderPartial only resolve a model and hand it to renderModel, and centeredPose
 * builds the pose those calls expect.
 */
package dev.samp.sampcoasters.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;
import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;

import dev.samp.sampcoasters.compat.McClientCompat;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Submits a {@link BlockStateModel} into a {@link CoasterBuffer} through the
 * Mojang {@link VertexConsumer} chain (pose + packed quads), so the same code
 * fills either a custom-geometry submit (live) or a recorder.
 */
@Environment(EnvType.CLIENT)
public final class CoasterModelRender {

    public static final int FULLBRIGHT = 15728880;

    /**
     * Scratch objects shared by every call; renderModel resets the colour, the light and the part
     * list at its start, so calls must not interleave.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final List<BlockStateModelPart> PARTS = new ArrayList<>();
    private static final QuadInstance QUAD = new QuadInstance();

    private CoasterModelRender() {}

    /** PoseStack with the standard "rotate about the model centre" transform. */
    public static PoseStack.Pose centeredPose(Vec3 anchor, Vec3 camera, Quaternionf q) {
        // Translates to the anchor relative to the camera, rotates, then shifts by -0.5 on each
        // axis so rotation pivots about the block centre; a model vertex at (0.5, 0.5, 0.5) lands
        // exactly on anchor minus camera.
        var ps = new PoseStack();
        ps.translate(anchor.x - camera.x, anchor.y - camera.y, anchor.z - camera.z);
        McClientCompat.rotate(ps, q);
        ps.translate(-0.5f, -0.5f, -0.5f);
        return ps.last();
    }

    public static void renderBlock(CoasterBuffer buffer, PoseStack.Pose pose, BlockState state, int light) {
        renderModel(buffer, pose, Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state), light);
    }

    public static void renderPartial(CoasterBuffer buffer, PoseStack.Pose pose, PartialModel partial, int light) {
        if (partial != null) {
            renderModel(buffer, pose, partial.get(), light);
        }
    }

    public static void renderModel(CoasterBuffer buffer, PoseStack.Pose pose, BlockStateModel model, int light) {
        if (model == null) return;
        // -1 is 0xFFFFFFFF, which leaves quad colours untinted.
        QUAD.setColor(-1);
        QUAD.setLightCoords(light);
        PARTS.clear();
        model.collectParts(RANDOM, PARTS);
        // Empty models return before a buffer is requested, so no layer is created for them.
        if (PARTS.isEmpty()) return;
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockCutout());
        for (BlockStateModelPart part : PARTS) {
            // Unculled quads (null face) come first, then each direction's face quads; every face
            // is emitted, with no culling against neighbouring blocks.
            emit(vc, pose, part.getQuads(null));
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
