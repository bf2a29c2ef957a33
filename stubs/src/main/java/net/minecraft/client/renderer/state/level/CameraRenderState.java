// Stand-in for Minecraft's CameraRenderState: the camera as one frame sees it.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos;
    public Frustum cullFrustum;
}
