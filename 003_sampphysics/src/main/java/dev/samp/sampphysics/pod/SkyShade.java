package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.geometry.Bounds;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * How much sky light reaches a {@link RenderedPod}, used to dim the sky light it is drawn with.
 */
public final class SkyShade {
    /** Marks that the sky light has not been read yet. */
    private static final int NOT_YET = -1;
    private final RenderedPod pod;
    private final Vector3d middle;
    private int sky;

    SkyShade(final RenderedPod pod) {
        this.pod = pod;
        this.middle = new Vector3d();
        this.sky = NOT_YET;
    }

    /** Scales {@code rawSky} by the pod's {@link #sky()} level out of 15. */
    public int dim(final int rawSky) { return (int)(rawSky * (this.sky() / 15.0f)); }

    /** Dims the sky part (bits 20 and up) of packed light, leaving the low 20 bits as they are. */
    public int dimPacked(final int light) { return (light & 0x000FFFFF) | (dim(light >> 20) << 20); }

    public int sky() {
        // Read on first use, so a pod drawn before its first tick still gets a value.
        if (sky == NOT_YET) sky = look();
        return sky;
    }

    /** Re-reads the sky light; called each client tick. */
    void update() { sky = look(); }

    /**
     * Small pods read the light at their position, trying one block up and then down if that is
     * dark. Larger pods take the brightest of the middle and the four corners at mid height.
     */
    private int look() {
        final ClientLevel level = this.pod.getLevel();
        final Vector3dc at = this.pod.pose().position();
        final Bounds box = this.pod.enclosingBox();

        // A box under 9 cubic blocks, such as a 2x2x2 box of volume 8, counts as small.
        if (box.volume() < 9.0) {
            int sky = light(level, at.x(), at.y(), at.z());
            // If all three samples are dark, the result is 0.
            if (sky == 0) sky = light(level, at.x(), at.y() + 1, at.z());
            if (sky == 0) sky = light(level, at.x(), at.y() - 1, at.z());
            return sky;
        }

        box.middle(middle);
        final double up = middle.y + 0.1;
        int sky = Math.max(0, light(level, middle.x, up, middle.z));
        // BlockPos.containing floors, so a corner on a whole-number max edge samples the block
        // just outside the box.
        sky = Math.max(sky, light(level, box.minX, up, box.minZ));
        sky = Math.max(sky, light(level, box.maxX, up, box.minZ));
        sky = Math.max(sky, light(level, box.minX, up, box.maxZ));
        return Math.max(sky, light(level, box.maxX, up, box.maxZ));
    }

    private static int light(final ClientLevel level, final double x, final double y, final double z) {
        return level.getBrightness(LightLayer.SKY, BlockPos.containing(x, y, z));
    }
}
