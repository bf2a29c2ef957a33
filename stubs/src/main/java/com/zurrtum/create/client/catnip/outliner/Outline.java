// Stand-in for Create's catnip Outline: one thing an Outliner shows, with its look settings.
package com.zurrtum.create.client.catnip.outliner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.catnip.render.SuperRenderTypeBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public abstract class Outline {
    protected final OutlineParams params = new OutlineParams();

    public OutlineParams getParams() {
        return params;
    }

    public abstract void render(Minecraft mc, PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float partialTick);

    public void tick() {
    }

    /** How an outline looks; set by chained calls. */
    public static class OutlineParams {
        public int color = 0xFFFFFF;
        public float lineWidth = 1 / 32f;

        public OutlineParams colored(int color) {
            this.color = color;
            return this;
        }

        /** Lines drawn without normal shading; the stand-in draws nothing. */
        public OutlineParams disableLineNormals() {
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }
    }
}
