package dev.samp.sampcoasters.client.render;

import com.zurrtum.create.client.flywheel.api.material.CardinalLightingMode;
import com.zurrtum.create.client.flywheel.api.material.Material;
import com.zurrtum.create.client.flywheel.api.model.Model;
import com.zurrtum.create.client.flywheel.lib.material.LightShaders;
import com.zurrtum.create.client.flywheel.lib.material.SimpleMaterial;
import com.zurrtum.create.client.flywheel.lib.model.ModelUtil;
import com.zurrtum.create.client.flywheel.lib.model.baked.BakedModelBuilder;
import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;
import com.zurrtum.create.client.flywheel.lib.util.RendererReloadCache;
import com.zurrtum.create.client.foundation.render.SpecialModels;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.TrackVariants;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Track models retextured with an arbitrary block's textures. Every quad of the base track model gets the
 * block's top, bottom or common side sprite, with UVs projected from the quad's world-space geometry so
 * the texture is laid out consistently regardless of how the base model's UVs were authored.
 *
 * <p>Pillar blocks (those with an {@code axis} property) map faces pointing along the quad's axis to the
 * top texture and all others to the side texture. Other blocks pick top, bottom or side by the quad
 * normal's vertical component.</p>
 *
 * <p>Built models are kept in a {@link RendererReloadCache}, so they are rebuilt after a renderer reload.</p>
 */
public final class TrackMaterialModels {

    /**
     * Flywheel material for the given layer with flat light shading; cardinal lighting follows the
     * chunk when the quad is shaded and is off otherwise.
     */
    @Nullable
    private static Material material(ChunkSectionLayer layer, boolean shade, boolean ao) {
        // When no material exists for this layer and flag combination, null is passed straight
        // through.
        Material material = ModelUtil.getMaterial(layer, shade, ao);
        if (material == null) {
            return null;
        }
        return SimpleMaterial.builderOf(material).light(LightShaders.FLAT)
                .cardinalLightingMode(shade ? CardinalLightingMode.CHUNK : CardinalLightingMode.OFF)
                .build();
    }

    /** Composite key: the track base + block, plus whether this placement runs along the track. */
    private record Key(PartialModel base, Block block, boolean alongTrack) {}
    private static final Vector3fc X = new Vector3f(1, 0, 0);
    private static final Vector3fc Y = new Vector3f(0, 1, 0);
    private static final Vector3fc Z = new Vector3f(0, 0, 1);
    /** A normal counts as horizontal above this world-+Y dot (top faces w/ slight slope). */
    private static final float FLAT = 0.75f;

    /** A block face's sprite, render layer and whether it is tinted. */
    private record Face(TextureAtlasSprite sprite, @Nullable ChunkSectionLayer layer, boolean tinted) {
        Face {
        }

        public @Nullable ChunkSectionLayer layer() {
            return layer;
        }
    }

    /** One remapped baked part: the source part's quads bucketed per original cull direction. */
    private record Part(List<BakedQuad>[] quads, boolean ao, net.minecraft.client.resources.model.sprite.Material.Baked particle, int flags) implements BlockStateModelPart {
        private Part {
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            // Slot 6 holds the quads with no cull direction, since Direction ordinals only run 0
            // to 5.
            return quads[side == null ? 6 : side.ordinal()];
        }

        @Override
        public boolean useAmbientOcclusion() {
            return ao;
        }

        @Override
        public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() {
            return particle;
        }

        public int materialFlags() {
            return flags;
        }
    }

    /** The remapped track model as a {@link BlockStateModel} made of the remapped parts. */
    private record Wrapped(java.util.List<BlockStateModelPart> parts,
            net.minecraft.client.resources.model.sprite.Material.Baked particle, int flags)
            implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, java.util.List<BlockStateModelPart> out) {
            out.addAll(parts);
        }

        @Override
        public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() {
            return particle;
        }

        public int materialFlags() {
            return flags;
        }
    }

    /** Remapped models per key, rebuilt after a renderer reload. */
    private static final RendererReloadCache<Key, Model> CACHE = new RendererReloadCache<>(TrackMaterialModels::build);
    /** render-usable per block, cached the same reload-safe way. */
    private static final RendererReloadCache<Block, Boolean> USABLE =
            new RendererReloadCache<>(TrackMaterialModels::computeUsable);

    private TrackMaterialModels() {
    }

    /**
     * The shared remapped-texture model for {@code blockId} (defaultBlockState), or {@code null} if the id
     * is missing, unknown or names an air block.
     *
     * @param alongTrack if true every quad uses Z as its axis; otherwise an axis is derived per group of
     *                   connected quads
     */
    public static @Nullable Model get(PartialModel base, @Nullable String blockId, boolean alongTrack) {
        if (blockId == null) {
            return null;
        }
        Identifier parsed = Identifier.tryParse(blockId);
        // Checking containsKey first keeps an unknown id from resolving through getValue to the
        // registry's default block.
        if (parsed == null || !BuiltInRegistries.BLOCK.containsKey(parsed)) {
            return null;
        }
        Block block = BuiltInRegistries.BLOCK.getValue(parsed);
        // Air has no faces to sample, so it gives no model.
        if (block.defaultBlockState().isAir()) {
            return null;
        }
        // Key is a record, so one model is built and shared per base, block and alongTrack
        // combination.
        return CACHE.get(new Key(base, block, alongTrack));
    }

    private static Model build(Key key) {
        try {
            // Any failure while retexturing is logged, and the plain base track is rendered
            // instead. One bad block model never breaks the track.
            return new BakedModelBuilder(retexture(key)).materialFunc(TrackMaterialModels::material).build();
        } catch (Throwable t) {
            CoasterDiag.log("track material model " + BuiltInRegistries.BLOCK.getKey(key.block()), t);
            return SpecialModels.flatChunk(key.base());
        }
    }

    /**
     * The base track model with every quad retextured from the block's faces. Quads keep their geometry
     * and cull direction; each gets a sprite chosen from the block's top, bottom or common side face and
     * UVs computed by {@link #remap} from a V axis derived in world space.
     */
    private static BlockStateModel retexture(Key key) {
        BlockState block = key.block().defaultBlockState();
        BlockStateModel source = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(block);
        Face[] faces = faces(source);
        Face top = faces[Direction.UP.ordinal()];
        Face bottom = faces[Direction.DOWN.ordinal()];
        Face side = commonSide(faces);
        boolean pillar = block.hasProperty(BlockStateProperties.AXIS);
        java.util.List<BlockStateModelPart> baseParts = new java.util.ArrayList<>();
        // The fixed seed makes weighted-variant base models yield the same parts on every rebuild.
        key.base().get().collectParts(net.minecraft.util.RandomSource.create(42L), baseParts);
        java.util.List<BlockStateModelPart> out = new java.util.ArrayList<>();
        int modelFlags = 0;
        for (BlockStateModelPart part : baseParts) {
            java.util.List<BakedQuad> newQuads = new java.util.ArrayList<>();
            java.util.List<@Nullable Direction> newCull = new java.util.ArrayList<>();
            // Ordinal 6 stands for the unculled bucket. Each quad's original cull side is recorded
            // in newCull so it can be sorted back after remapping.
            for (int ordinal = 0; ordinal <= 6; ordinal++) {
                @Nullable Direction cull = ordinal == 6 ? null : Direction.values()[ordinal];
                for (BakedQuad quad : part.getQuads(cull)) {
                    newQuads.add(quad);
                    newCull.add(cull);
                }
            }
            // Normal per quad.
            Vector3f[] normals = new Vector3f[newQuads.size()];
            for (int i = 0; i < newQuads.size(); i++) {
                normals[i] = normal(newQuads.get(i));
            }
            // Along-track placements use Z for every quad; others derive an axis per connected quad group.
            Vector3f[] axes = key.alongTrack() ? null : groupAxes(newQuads, normals);
            java.util.List<BakedQuad>[] grouped = new java.util.List[7];
            for (int ordinal = 0; ordinal <= 6; ordinal++) {
                grouped[ordinal] = new java.util.ArrayList<>();
            }
            int flags = 0;
            for (int i = 0; i < newQuads.size(); i++) {
                BakedQuad quad = newQuads.get(i);
                Vector3f normal = normals[i];
                Vector3fc trackAxis = axes == null ? Z : axes[i];
                // With a dot above 0.9 the normal is within about 26 degrees of the axis.
                boolean along = Math.abs(normal.dot(trackAxis)) > 0.9f; // quad faces along its axis
                Face face;
                Vector3f desiredV;
                if (pillar) {
                    // Pillar blocks: faces along the axis take the top texture, all others the side texture.
                    face = along ? top : side;
                    // let the last resort fall through to world X/Z
                    desiredV = along ? flatV(normal) : project(trackAxis, normal);
                } else {
                    // With y above 0.75 the face is within about 41 degrees of straight up, so
                    // sloped tops still count as top.
                    face = normal.y > FLAT ? top : normal.y < -FLAT ? bottom : side;
                    desiredV = flatV(normal);
                }
                // No single unit normal can be parallel to both X and Z. So after the Z fallback
                // desiredV is never null.
                if (desiredV == null) {
                    desiredV = project(X, normal);
                }
                if (desiredV == null) {
                    desiredV = project(Z, normal);
                }
                BakedQuad remapped = remap(quad, normal, desiredV, face);
                // The per-part and model flags are the union of all remapped quad flags.
                flags |= remapped.materialInfo().flags();
                @Nullable Direction cull = newCull.get(i);
                grouped[cull == null ? 6 : cull.ordinal()].add(remapped);
            }
            modelFlags |= flags;
            out.add(new Part(grouped, part.useAmbientOcclusion(), part.particleMaterial(), flags));
        }
        return new Wrapped(out, source.particleMaterial(), modelFlags);
    }

    /** The V axis for a quad from its normal alone: +Z on tops, -Z on bottoms, -Y on other faces. */
    private static @Nullable Vector3f flatV(Vector3f normal) {
        if (normal.y > FLAT) {
            return project(Z, normal); // top: +Z
        }
        if (normal.y < -FLAT) {
            return project(new Vector3f(0, 0, -1), normal); // bottom: -Z
        }
        return project(new Vector3f(0, -1, 0), normal); // vertical: -Y
    }

    /**
     * Remap one quad so its texture follows the V axis and U = normal x V in world space. Vertex U/V are
     * fitted into the sprite by the quad's projected extent (scaled down and centred when larger than one
     * block) and clamped to the sprite.
     */
    private static BakedQuad remap(BakedQuad quad, Vector3f normal, Vector3f v, Face face) {
        // v is unit length and perpendicular to the normal, so u comes out perpendicular to both.
        Vector3f u = new Vector3f(normal).cross(v).normalize();
        float[] pu = new float[4];
        float[] pv = new float[4];
        float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            pu[i] = p.dot(u);
            pv[i] = p.dot(v);
            minU = Math.min(minU, pu[i]);
            maxU = Math.max(maxU, pu[i]);
            minV = Math.min(minV, pv[i]);
            maxV = Math.max(maxV, pv[i]);
        }
        float extentU = maxU - minU;
        float extentV = maxV - minV;
        // Quads larger than one block are scaled to fit the sprite; smaller ones keep 1:1 texel
        // density. For example, an extent of 2 gives su = 0.5 and ou = 0, while an extent of 0.5
        // gives su = 1 and ou = 0.25, so it is centred over 0.25..0.75.
        float su = extentU > 1 ? 1 / extentU : 1;
        float sv = extentV > 1 ? 1 / extentV : 1;
        float ou = (1 - extentU * su) * 0.5f;
        float ov = (1 - extentV * sv) * 0.5f;
        TextureAtlasSprite sprite = face.sprite();
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) {
            // The clamp keeps float rounding from stepping outside the sprite's atlas bounds.
            float unitU = clamp01(ou + (pu[i] - minU) * su);
            float unitV = clamp01(ov + (pv[i] - minV) * sv);
            uvs[i] = UVPair.pack(sprite.getU0() + (sprite.getU1() - sprite.getU0()) * unitU,
                    sprite.getV0() + (sprite.getV1() - sprite.getV0()) * unitV);
        }
        BakedQuad.MaterialInfo baked = quad.materialInfo();
        // Only the particle fallback face has no layer. In that case the base quad's own layer is
        // kept.
        ChunkSectionLayer layer = face.layer() != null ? face.layer() : baked.layer();
        return new BakedQuad(
                quad.position0(), quad.position1(), quad.position2(), quad.position3(),
                uvs[0], uvs[1], uvs[2], uvs[3],
                quad.direction(),
                McClientCompat.retexture(baked, sprite, layer));
    }

    private static float clamp01(float unit) {
        return unit < 0 ? 0 : Math.min(unit, 1);
    }

    /** The quad's plane normal (cross of its diagonals, oriented to the quad's outward cull direction). */
    private static Vector3f normal(BakedQuad quad) {
        // Crossing the diagonals also works for non-planar or twisted quads, where two adjacent
        // edges could be collinear.
        Vector3f ac = new Vector3f(quad.position(2)).sub(quad.position(0));
        Vector3f bd = new Vector3f(quad.position(3)).sub(quad.position(1));
        Vector3f n = ac.cross(bd);
        Direction out = quad.direction();
        // A zero-area quad has no plane, so its cull direction is used as the normal.
        if (n.lengthSquared() < 1.0E-12f) {
            return new Vector3f(out.getStepX(), out.getStepY(), out.getStepZ()); // degenerate: trust cull dir
        }
        n.normalize();
        // The cross product's sign depends on vertex winding. This check flips it so the normal
        // points the same way as direction().
        if (n.x * out.getStepX() + n.y * out.getStepY() + n.z * out.getStepZ() < 0) {
            n.negate();
        }
        return n;
    }

    /** The component of {@code ref} perpendicular to {@code normal}, normalized — null if parallel. */
    private static @Nullable Vector3f project(Vector3fc ref, Vector3fc normal) {
        // This computes ref - n(ref·n). The result is null when its length is below about 0.001,
        // meaning ref is parallel to the normal.
        Vector3f v = new Vector3f(normal).mul(-ref.dot(normal)).add(ref);
        return v.lengthSquared() < 1.0E-6f ? null : v.normalize();
    }

    /**
     * Group a part's quads into connected groups (union-find over shared vertices, quantized to 1/4096)
     * and give every quad of a group the same axis.
     */
    private static Vector3f[] groupAxes(java.util.List<BakedQuad> quads, Vector3f[] normals) {
        int n = quads.size();
        int[] merge = new int[n];
        for (int i = 0; i < n; i++) {
            merge[i] = i;
        }
        java.util.Map<Long, Integer> midpoints = new java.util.HashMap<>();
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 4; k++) {
                Vector3fc v = quads.get(i).position(k);
                // Each coordinate is snapped to 1/4096 of a block and its low 21 bits are packed
                // into one long. Keys stay distinct only while coordinates lie within a 2^21/4096
                // = 512-block span per axis.
                long key = (Math.round(v.x() * 4096.0) & 0x1FFFFFL) << 42 | (Math.round(v.y() * 4096.0) & 0x1FFFFFL) << 21 | (Math.round(v.z() * 4096.0) & 0x1FFFFFL);
                // The first quad to reach a vertex key owns it. Any later quad with the same key
                // is merged into that owner's group, so quads touching at a corner end up
                // connected.
                Integer j = midpoints.putIfAbsent(key, i);
                if (j != null) {
                    merge[find(merge, i)] = find(merge, j);
                }
            }
        }
        // Per group, the axis is the member normal along which the group's vertices spread the furthest.
        java.util.Map<Integer, Vector3f> chosen = new java.util.HashMap<>();
        Vector3f[] out = new Vector3f[n];
        for (int i = 0; i < n; i++) {
            int root = find(merge, i);
            Vector3f axis = chosen.get(root);
            if (axis == null) {
                // Every extent is at least 0, so starting at -1 means the first member's normal is
                // always taken.
                float best = -1;
                for (int j = 0; j < n; j++) {
                    if (find(merge, j) != root) {
                        continue;
                    }
                    float d = extent(quads, merge, root, normals[j]);
                    // The 1e-4 margin lets an earlier normal keep its place over near-equal later
                    // ones. This keeps the choice stable against float noise.
                    if (d > best + 1e-4f) {
                        best = d;
                        axis = normals[j];
                    }
                }
                chosen.put(root, axis);
            }
            out[i] = axis;
        }
        return out;
    }

    /** Extent of a group's vertices along {@code axis}. */
    private static float extent(java.util.List<BakedQuad> quads, int[] merge, int root, Vector3fc axis) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (int j = 0; j < quads.size(); j++) {
            if (find(merge, j) != root) {
                continue;
            }
            for (int k = 0; k < 4; k++) {
                float d = quads.get(j).position(k).dot(axis);
                lo = Math.min(lo, d);
                hi = Math.max(hi, d);
            }
        }
        return hi - lo;
    }

    /** Union-find root, path-compressed. */
    private static int find(int[] merge, int i) {
        while (merge[i] != i) {
            // Each step points i at its grandparent, which halves the path on every lookup.
            merge[i] = merge[merge[i]];
            i = merge[i];
        }
        return i;
    }

    /**
     * Each cube face's texture: the first untinted quad facing that direction; otherwise the particle
     * sprite if the tinted quad's sprite differs from it, else the tinted quad, else the particle sprite.
     */
    private static Face[] faces(BlockStateModel model) {
        java.util.List<BlockStateModelPart> parts = new java.util.ArrayList<>();
        model.collectParts(net.minecraft.util.RandomSource.create(42L), parts);
        Face[] faces = new Face[6];
        for (Direction dir : Direction.values()) {
            Face plain = null;
            Face tinted = null;
            for (BlockStateModelPart part : parts) {
                // Culled quads for dir are always taken. Unculled quads count only when their own
                // facing is dir.
                for (Direction cull : new Direction[]{dir, null}) {
                    for (BakedQuad quad : part.getQuads(cull)) {
                        if (cull == null && quad.direction() != dir) {
                            continue;
                        }
                        Face f = new Face(quad.materialInfo().sprite(), quad.materialInfo().layer(), quad.materialInfo().isTinted());
                        if (!f.tinted()) {
                            if (plain == null) {
                                plain = f;
                            }
                        } else if (tinted == null) {
                            tinted = f;
                        }
                    }
                }
            }
            Face particle = new Face(model.particleMaterial().sprite(), null, false);
            // Sprites are compared by identity. A plain quad always wins; a tinted quad's sprite
            // is used only when it is the particle sprite itself.
            faces[dir.ordinal()] = plain != null ? plain : (tinted != null && tinted.sprite() != particle.sprite() ? particle : tinted != null ? tinted : particle);
        }
        return faces;
    }

    /** Whether the stack names a block that can use the material-model path. */
    public static boolean usable(ItemStack stack) {
        String id = TrackVariants.blockId(stack);
        // The && stops the cast from running when the stack names no block id.
        return id != null && usable(((net.minecraft.world.item.BlockItem) stack.getItem()).getBlock());
    }

    /**
     * Whether this block's textures can be used by the remap: its common side face must be untinted, since
     * the tint is not carried over. Returns {@code false} if the block's model cannot be read.
     */
    public static boolean usable(Block block) {
        return USABLE.get(block);
    }

    private static boolean computeUsable(Block block) {
        try {
            BlockState state = block.defaultBlockState();
            Face[] faces = faces(Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state));
            Face side = commonSide(faces);
            // The tint is not carried into the remapped quads, so a tinted side would render
            // uncoloured.
            return !side.tinted();
        } catch (Throwable ignored) {
            // Any failure to read the model counts as not usable. That result is cached until the
            // next renderer reload.
            return false;
        }
    }

    /** The horizontal face whose sprite is shared by the most horizontal faces (first one on ties). */
    private static Face commonSide(Face[] faces) {
        Face best = faces[Direction.NORTH.ordinal()];
        // Each side at least matches itself, so the first horizontal face always sets best. The
        // strict > keeps the earliest face on ties.
        int bestScore = 0;
        for (Direction a : Direction.Plane.HORIZONTAL) {
            int score = 0;
            for (Direction b : Direction.Plane.HORIZONTAL) {
                if (faces[a.ordinal()].sprite() == faces[b.ordinal()].sprite()) {
                    score++;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = faces[a.ordinal()];
            }
        }
        return best;
    }
}
