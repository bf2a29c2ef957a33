// Stand-in for Minecraft's OverlayTexture: packed overlay texture coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u 0, v 10: no hurt flash, no white flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
