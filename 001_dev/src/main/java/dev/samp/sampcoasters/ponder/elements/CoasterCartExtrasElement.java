/*
 * Draws still coaster cart models at fixed block positions in a Ponder scene, plus coupling bars
 * between neighbouring carts. The factories build the cart list and, for trains, one span between
 * each consecutive pair. draw renders each cart's bottom and wheel axis models turned by one
 * shared yaw, then the bars if couplerVisible is set. Scene steps toggle that flag, and reset
 * restores its starting value.
 */
package dev.samp.sampcoasters.ponder.elements;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.foundation.PonderScene;

import dev.samp.sampcoasters.client.cart.CoasterCartCouplingRenderer;
import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.client.render.CoasterCartModels;
import dev.samp.sampcoasters.client.render.CoasterModelRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/** Draws static coaster cart bodies and optional couplers between neighbouring carts. */
public final class CoasterCartExtrasElement extends PonderDrawElement {
    /**
     * Block positions whose corner is the origin for each cart's models.
     */
    private final List<BlockPos> cartCorners;
    private final float bodyYawDegrees;
    private final List<CouplerSpan> couplers;
    /**
     * Starting coupler visibility; reset copies it back so replaying the scene undoes any toggle
     * made by a scene step.
     */
    private final boolean hadCouplers;

    private boolean couplerVisible;

    public CoasterCartExtrasElement(List<BlockPos> cartCorners, float bodyYawDegrees, List<CouplerSpan> couplers) {
        // List.copyOf gives lists that cannot be modified, so later changes to the caller's lists
        // do not reach the element.
        this.cartCorners = List.copyOf(cartCorners);
        this.bodyYawDegrees = bodyYawDegrees;
        this.couplers = List.copyOf(couplers);
        this.hadCouplers = !this.couplers.isEmpty();
        this.couplerVisible = hadCouplers;
    }

    public void setCouplerVisible(boolean visible) {
        this.couplerVisible = visible;
    }

    @Override
    public void reset(PonderScene scene) {
        super.reset(scene);
        couplerVisible = hadCouplers;
    }

    /**
     * Cart bodies only: the span list is empty, so hadCouplers is false and no bars are drawn.
     */
    public static CoasterCartExtrasElement carts(float bodyYawDegrees, BlockPos... corners) {
        return new CoasterCartExtrasElement(List.of(corners), bodyYawDegrees, List.of());
    }
    /**
     * Two carts joined by a single coupler.
     */
    public static CoasterCartExtrasElement linkedCarts(float bodyYawDegrees, BlockPos cartA, BlockPos cartB) {
        // Delegates to trainCarts, which makes exactly one span for two positions.
        return trainCarts(bodyYawDegrees, cartA, cartB);
    }

    public static CoasterCartExtrasElement trainCarts(float bodyYawDegrees, BlockPos... corners) {
        List<BlockPos> carts = List.of(corners);
        List<CouplerSpan> spans = new ArrayList<>();
        // n carts give n - 1 spans, each joining neighbours in argument order; one cart gives
        // none.
        for (int i = 0; i + 1 < carts.size(); i++) {
            Vec3 a = Vec3.atCenterOf(carts.get(i));
            Vec3 b = Vec3.atCenterOf(carts.get(i + 1));
            // Span ends are block centres. For example, (4,3,7) and (7,3,7) give a rest length of
            // 3.0; draw does not read this value.
            spans.add(new CouplerSpan(a, b, a.distanceTo(b)));
        }
        return new CoasterCartExtrasElement(carts, bodyYawDegrees, spans);
    }

    @Override
    protected void draw(PonderLevel world, PoseStack ps, CoasterBuffer buffer, float pt) {
        for (BlockPos corner : cartCorners) {
            ps.pushPose();
            ps.translate(corner.getX(), corner.getY(), corner.getZ());
            // Rotating about the block centre keeps the turned cart inside its own block instead
            // of swinging it around the corner.
            if (bodyYawDegrees != 0) {
                ps.translate(0.5F, 0.5F, 0.5F);
                ps.mulPose(Axis.YP.rotationDegrees(bodyYawDegrees));
                ps.translate(-0.5F, -0.5F, -0.5F);
            }
            // Each cart is lit from the block at its own corner.
            int light = lightAt(world, corner);
            CoasterModelRender.renderPartial(buffer, ps.last(), CoasterCartModels.BOTTOM, light);
            CoasterModelRender.renderPartial(buffer, ps.last(), CoasterCartModels.WHEEL_AXIS, light);
            ps.popPose();
        }
        if (couplerVisible) {
            for (CouplerSpan span : couplers) {
                CoasterCartCouplingRenderer.renderBar(
                    buffer, ps,
                    span.a(), span.b(),
                    lightAt(world, BlockPos.containing(span.a()))
                );
            }
        }
    }

    private static int lightAt(PonderLevel world, BlockPos pos) {
        // Packs sky light into bits 20 and up and block light into bits 4 and up. For example, sky
        // 15 and block 7 give 15<<20 | 7<<4 = 15728752.
        return world.getBrightness(LightLayer.SKY, pos) << 20
            | world.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    /**
     * One coupling bar between two cart centres.
     */
    private record CouplerSpan(Vec3 a, Vec3 b, double restLength) {
    }
}
