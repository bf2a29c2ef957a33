package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.catnip.outliner.Outline;
import com.zurrtum.create.client.catnip.render.SuperRenderTypeBuffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** An outline that draws the wrench handle sprites. */
public class WrenchHandleOutline extends Outline {
    /** Replaced whole by {@link #setHandles}, read every frame when rendering. */
    private volatile List<WrenchHandleSprites.Handle> handles = new ArrayList<>();

    /**
     * The field is swapped for the new list in one write. Because it is volatile, the next render
     * sees the new list.
     */
    public void setHandles(List<WrenchHandleSprites.Handle> handles) {
        this.handles = handles;
    }

    @Override
    public void render(Minecraft mc, PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float partialTick) {
        // The field is read once per frame, so a concurrent swap never mixes two lists.
        WrenchHandleSprites.draw(mc, ms, buffer::getBuffer, camera, handles);
    }
}
