// Stand-in for Create's BezierConnection: a cubic Bezier track curve between two track ends.
package com.zurrtum.create.content.trains.track;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.catnip.math.VecHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The curve runs from {@code starts.first} to {@code starts.second}; {@code axes} are the unit handle directions at
 * each end, pointing into the curve, and {@code normals} the track's up vectors at the ends. The control points are
 * {@code start + axis * getHandleLength()}. Segments split the curve into pieces of about half a block of arc length.
 */
public class BezierConnection implements Iterable<BezierConnection.Segment> {
    private static <T> Codec<Couple<T>> couple(Codec<T> codec) {
        return codec.listOf().comapFlatMap(
            l -> l.size() == 2 ? DataResult.success(Couple.create(l.get(0), l.get(1))) : DataResult.error(() -> "couple needs 2 entries, got " + l.size()),
            c -> List.of(c.getFirst(), c.getSecond()));
    }

    private static final MapCodec<BezierConnection> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        couple(BlockPos.CODEC).fieldOf("Positions").forGetter(b -> b.bePositions),
        couple(Vec3.CODEC).fieldOf("Starts").forGetter(b -> b.starts),
        couple(Vec3.CODEC).fieldOf("Axes").forGetter(b -> b.axes),
        couple(Vec3.CODEC).fieldOf("Normals").forGetter(b -> b.normals),
        Codec.BOOL.fieldOf("Primary").forGetter(b -> b.primary),
        Codec.BOOL.fieldOf("Girder").forGetter(b -> b.hasGirder),
        TrackMaterial.CODEC.fieldOf("Material").forGetter(b -> b.material)
    ).apply(i, BezierConnection::new));
    public static final Codec<BezierConnection> CODEC = MAP_CODEC.codec();
    /** Height of the rail top above the curve line, included in the segment positions. */
    private static final double RAIL_TOP = 3 / 16.;
    /** How far the track's body (rails, ties, the block-high pick cross-section above the line) reaches from its line. */
    private static final double BODY = 1;

    public final Couple<BlockPos> bePositions;
    public final Couple<Vec3> starts;
    public final Couple<Vec3> axes;
    public final Couple<Vec3> normals;
    public final boolean hasGirder;
    private final boolean primary;
    private final TrackMaterial material;
    private final AtomicReference<Runtime> runtime = new AtomicReference<>();

    public BezierConnection(Couple<BlockPos> positions, Couple<Vec3> starts, Couple<Vec3> axes, Couple<Vec3> normals,
                            boolean primary, boolean girder, TrackMaterial material) {
        this.bePositions = positions;
        this.starts = starts;
        this.axes = axes;
        this.normals = normals;
        this.primary = primary;
        this.hasGirder = girder;
        this.material = material;
    }

    /** Reads the codec's form from a value view; the stored positions are absolute, so {@code owner} only names the reader. */
    public BezierConnection(ValueInput view, BlockPos owner) {
        this(view.read(MAP_CODEC).orElseThrow(() -> new IllegalArgumentException("no curve stored for " + owner)));
    }

    private BezierConnection(BezierConnection o) {
        this(Couple.create(o.bePositions.getFirst(), o.bePositions.getSecond()), Couple.create(o.starts.getFirst(), o.starts.getSecond()),
            Couple.create(o.axes.getFirst(), o.axes.getSecond()), Couple.create(o.normals.getFirst(), o.normals.getSecond()),
            o.primary, o.hasGirder, o.material);
    }

    public boolean isPrimary() {
        return primary;
    }

    public TrackMaterial getMaterial() {
        return material;
    }

    /** The far end's block position, seen from the first end. */
    public BlockPos getKey() {
        return bePositions.getSecond();
    }

    /** The same curve seen from the other end. */
    public BezierConnection secondary() {
        return new BezierConnection(bePositions.swap(), starts.swap(), axes.swap(), normals.swap(), !primary, hasGirder, material);
    }

    @Override
    public BezierConnection clone() {
        return new BezierConnection(this);
    }

    /**
     * Handle length that makes the curve follow a circular arc when the end tangents are symmetric: for a turn of
     * angle a over chord c it is c / (2 sin(a/2)) * 4/3 tan(a/4), which tends to c/3 for a straight.
     */
    public double getHandleLength() {
        double chord = starts.getSecond().distanceTo(starts.getFirst());
        double cos = axes.getFirst().normalize().dot(axes.getSecond().normalize().scale(-1));
        double turn = Math.acos(Mth.clamp(cos, -1, 1));
        if (turn < 1e-4)
            return chord / 3;
        return chord / (2 * Math.sin(turn / 2)) * 4 / 3 * Math.tan(turn / 4);
    }

    private Vec3 point(double t, double h) {
        return VecHelper.bezier(starts.getFirst(), starts.getSecond(), starts.getFirst().add(axes.getFirst().scale(h)),
            starts.getSecond().add(axes.getSecond().scale(h)), (float) t);
    }

    private Vec3 derivative(double t, double h) {
        return VecHelper.bezierDerivative(starts.getFirst(), starts.getSecond(), starts.getFirst().add(axes.getFirst().scale(h)),
            starts.getSecond().add(axes.getSecond().scale(h)), (float) t);
    }

    public Vec3 getPosition(double t) {
        return point(t, getHandleLength());
    }

    /** The track's up vector at t: the end normals blended along the curve, made square to the tangent. */
    public Vec3 getNormal(double t) {
        Vec3 fn1 = normals.getFirst(), fn2 = normals.getSecond();
        Vec3 face = fn1.equals(fn2) ? fn1 : VecHelper.slerp((float) t, fn1, fn2);
        Vec3 derivative = derivative(t, getHandleLength());
        Vec3 lateral = face.cross(derivative);
        return derivative.cross(lateral).normalize();
    }

    public double getLength() {
        return resolve().length;
    }

    public int getSegmentCount() {
        return resolve().stepLUT.length - 1;
    }

    /**
     * Per segment boundary i, the factor f with t = f * i / getSegmentCount() at which the arc length from the start is
     * i / getSegmentCount() of the whole; f = 1 where the curve runs at even speed.
     */
    public float[] getStepLUT() {
        return resolve().stepLUT;
    }

    /** Curve parameter at segment boundary {@code index}; segments have equal arc length. */
    public float getSegmentT(int index) {
        float[] lut = resolve().stepLUT;
        int i = Mth.clamp(index, 0, lut.length - 1);
        return lut[i] * i / (lut.length - 1);
    }

    /**
     * World-space box around the track's body along the curve (its line padded by the body's reach on every side), so
     * even a straight curve has depth. The same instance is returned until the curve changes.
     */
    public AABB getBounds() {
        return resolve().bounds;
    }

    /** One track item per two segments, at least one. */
    public int getTrackItemCost() {
        return (getSegmentCount() + 1) / 2;
    }

    /** Track particles are not shown by the stand-in. */
    public void spawnDestroyParticles(Level level) {
    }

    /**
     * Block columns the curve passes through, keyed by (x, z) relative to the first end's block, each with the lowest
     * height, relative to that block, of the track body's middle less one (the cell above that floor holds the body).
     */
    public Map<Pair<Integer, Integer>, Double> rasterise() {
        Map<Pair<Integer, Integer>, Double> yLevels = new HashMap<>();
        Vec3 base = Vec3.atLowerCornerOf(bePositions.getFirst());
        Vec3 end1 = starts.getFirst().subtract(base), end2 = starts.getSecond().subtract(base);
        double handle = getHandleLength();
        Vec3 finish1 = axes.getFirst().scale(handle).add(end1);
        Vec3 finish2 = axes.getSecond().scale(handle).add(end2);
        Vec3 fn1 = normals.getFirst(), fn2 = normals.getSecond();
        boolean twisted = !fn1.equals(fn2);
        int steps = Math.max(1, Mth.ceil(getLength() * 4));
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            Vec3 p = VecHelper.bezier(end1, end2, finish1, finish2, t);
            Vec3 up = (twisted ? VecHelper.slerp(t, fn1, fn2) : fn1).normalize();
            p = p.add(up.scale(.5));
            yLevels.merge(Pair.of(Mth.floor(p.x), Mth.floor(p.z)), p.y - 1, Math::min);
        }
        return yLevels;
    }

    @Override
    public Iterator<Segment> iterator() {
        return new Bezierator(this);
    }

    /** Lazily computed arc length, segment table and bounds; recomputed when the ends or handles are replaced. */
    private Runtime resolve() {
        Runtime r = runtime.get();
        if (r != null && r.matches(this))
            return r;
        r = new Runtime(this);
        runtime.set(r);
        return r;
    }

    private static final class Runtime {
        private static final int SAMPLES = 128;
        final Vec3 s1, s2, a1, a2;
        final double length;
        final float[] stepLUT;
        final AABB bounds;

        Runtime(BezierConnection bc) {
            s1 = bc.starts.getFirst();
            s2 = bc.starts.getSecond();
            a1 = bc.axes.getFirst();
            a2 = bc.axes.getSecond();
            double h = bc.getHandleLength();
            double[] arc = new double[SAMPLES + 1];
            Vec3 prev = bc.point(0, h);
            double minX = prev.x, minY = prev.y, minZ = prev.z, maxX = minX, maxY = minY, maxZ = minZ;
            for (int i = 1; i <= SAMPLES; i++) {
                Vec3 p = bc.point(i / (double) SAMPLES, h);
                arc[i] = arc[i - 1] + p.distanceTo(prev);
                prev = p;
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                minZ = Math.min(minZ, p.z);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
                maxZ = Math.max(maxZ, p.z);
            }
            length = arc[SAMPLES];
            bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(BODY);
            int segments = Math.max(1, (int) (length * 2));
            stepLUT = new float[segments + 1];
            stepLUT[0] = 1;
            int j = 0;
            for (int s = 1; s <= segments; s++) {
                double target = length * s / segments;
                while (j < SAMPLES - 1 && arc[j + 1] < target)
                    j++;
                double span = arc[j + 1] - arc[j];
                double f = span <= 0 ? 0 : Mth.clamp((target - arc[j]) / span, 0, 1);
                stepLUT[s] = (float) ((j + f) / SAMPLES * segments / s);
            }
        }

        boolean matches(BezierConnection bc) {
            return s1 == bc.starts.getFirst() && s2 == bc.starts.getSecond() && a1 == bc.axes.getFirst() && a2 == bc.axes.getSecond();
        }
    }

    /** One sample per segment boundary (index 0 to getSegmentCount()), positioned relative to the first end's block. */
    public static class Segment {
        public int index;
        /** Point on the rail top, relative to the lower corner of {@code bePositions.first}. */
        public Vec3 position;
        public Vec3 derivative;
        /** Unit sideways direction: the blended face normal crossed with the tangent. */
        public Vec3 normal;
    }

    private static final class Bezierator implements Iterator<Segment> {
        private final BezierConnection bc;
        private final Vec3 base, end1, end2, finish1, finish2;
        private final int count;
        private int index;

        Bezierator(BezierConnection bc) {
            this.bc = bc;
            base = Vec3.atLowerCornerOf(bc.bePositions.getFirst()).subtract(0, RAIL_TOP, 0);
            double h = bc.getHandleLength();
            end1 = bc.starts.getFirst();
            end2 = bc.starts.getSecond();
            finish1 = end1.add(bc.axes.getFirst().scale(h));
            finish2 = end2.add(bc.axes.getSecond().scale(h));
            count = bc.getSegmentCount();
        }

        @Override
        public boolean hasNext() {
            return index <= count;
        }

        @Override
        public Segment next() {
            Segment s = new Segment();
            s.index = index;
            float t = bc.getSegmentT(index++);
            s.position = VecHelper.bezier(end1, end2, finish1, finish2, t).subtract(base);
            s.derivative = VecHelper.bezierDerivative(end1, end2, finish1, finish2, t);
            Vec3 fn1 = bc.normals.getFirst(), fn2 = bc.normals.getSecond();
            Vec3 faceNormal = fn1.equals(fn2) ? fn1 : VecHelper.slerp(t, fn1, fn2);
            s.normal = faceNormal.cross(s.derivative).normalize();
            return s;
        }
    }
}
