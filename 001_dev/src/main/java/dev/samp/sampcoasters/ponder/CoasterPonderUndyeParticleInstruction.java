/*
 * A one-shot Ponder instruction. On its first tick it finds the stored anchor NBT for each given
 * XZ column at the dyed source Y, translates it by the Y offset to the display layer, and spawns
 * undye particles along each primary Bezier curve whose peer has a rail tint. Anchor NBT comes
 * from CoasterPonderRestore's cache first and otherwise from the ponder track schematic. Before
 * tints are looked up, stored peer positions that match neither curve end are remapped, so curve
 * entries and tint entries key to the same positions.
 */
package dev.samp.sampcoasters.ponder;

import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.foundation.PonderScene;
import com.zurrtum.create.client.ponder.foundation.instruction.PonderInstruction;
import com.zurrtum.create.client.ponder.foundation.registration.PonderSceneRegistry;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.CoasterCurveTieredDye;
import dev.samp.sampcoasters.track.CoasterCurveUndyeParticles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns undye particles once along display-layer Bezier connections built from the cached or
 * schematic template anchor NBT.
 */
final class CoasterPonderUndyeParticleInstruction extends PonderInstruction {

    /**
     * Schematic that is searched only for positions with no cached anchor NBT.
     */
    private static final Identifier PONDER_TRACK_SCHEMATIC = Identifier.fromNamespaceAndPath(
        "sampcoasters",
        "coaster_track/ponder_track_placement"
    );

    private final int dyedSourceY;
    private final int displayY;
    private final BlockPos[] anchorXz;
    /**
     * Set on the first tick, so particles spawn once and isComplete reports done from then on.
     */
    private boolean fired;

    CoasterPonderUndyeParticleInstruction(int dyedSourceY, int displayY, BlockPos[] anchorXz) {
        this.dyedSourceY = dyedSourceY;
        this.displayY = displayY;
        this.anchorXz = anchorXz;
    }

    @Override
    public boolean isComplete() {
        return fired;
    }

    @Override
    public void tick(PonderScene scene) {
        if (fired) {
            return;
        }
        // The flag is set before any work, so later ticks return at once even if no column yields
        // a tag.
        fired = true;

        PonderLevel level = scene.getLevel();
        // Y offset handed to the tag translation; for example, dyedSourceY 2 and displayY 6 give
        // dy 4.
        int dy = displayY - dyedSourceY;
        // The schematic is loaded once for all columns. A null result only matters for columns
        // that are missing from the cache.
        StructureTemplate template = loadTemplate();

        for (BlockPos xz : anchorXz) {
            BlockPos sourcePos = xz.atY(dyedSourceY);
            BlockPos displaySelf = xz.atY(displayY);
            CompoundTag tag = resolveAnchorTag(sourcePos, template);
            if (tag == null) continue;
            // Columns with no anchor NBT are skipped. Curves are then rebuilt around displaySelf,
            // the anchor's position on the display layer.
            spawnFromTag(level, CoasterPonderRestore.translateAnchorTagForDisplay(tag.copy(), dy), displaySelf);
        }
    }

    private static void spawnFromTag(PonderLevel level, CompoundTag tag, BlockPos displaySelf) {
        // The remap is built first because both the tint lookup and the curve loop key peers by
        // their remapped position.
        Map<BlockPos, BlockPos> peerRemap = peerRemapFromTemplateCurves(tag, displaySelf, level.registryAccess());
        Map<BlockPos, Integer> railTints = railTintsFromTemplate(tag, peerRemap);

        for (Tag value : tag.getListOrEmpty("AnchorPeerCurves")) {
            if (!(value instanceof CompoundTag c) || !c.contains("Bezier")) continue;
            BezierConnection bc = tryBuildBezier(c.getCompoundOrEmpty("Bezier"), displaySelf, level.registryAccess());
            // Entries that fail to parse and non-primary connections spawn nothing.
            if (bc == null || !bc.isPrimary()) continue;

            // An entry without a Peer falls back to BlockPos.ZERO, and any peer without a recorded
            // tint counts as rail 0.
            BlockPos oldPeer = c.contains("Peer") ? BlockPos.of(c.getLongOr("Peer", 0L)) : BlockPos.ZERO;
            BlockPos peer = peerRemap.getOrDefault(oldPeer, oldPeer);
            int rail = railTints.getOrDefault(peer, 0);
            // The particle colour comes from CoasterCurveTieredDye for this rail tint; a zero
            // result spawns nothing.
            int cleared = CoasterCurveTieredDye.nextAxeStep(rail, 0).clearedRgbForParticles();
            if (cleared != 0) {
                CoasterCurveUndyeParticles.spawnAlongCurve(level, bc, cleared);
            }
        }
    }

    /** Per-peer rail RGB from the template dyed state; peers with no tint are left out. */
    private static Map<BlockPos, Integer> railTintsFromTemplate(
        CompoundTag tag,
        Map<BlockPos, BlockPos> peerRemap
    ) {
        // A tint counts only if its peer also appears in the curve list, compared after the same
        // remap.
        Set<BlockPos> validPeers = peersFromCurveList(tag, peerRemap);
        Map<BlockPos, Integer> out = new HashMap<>();
        for (Tag value : tag.getListOrEmpty("AnchorPeerCurveTints")) {
            if (!(value instanceof CompoundTag c) || !c.contains("Peer")) continue;
            BlockPos oldPeer = BlockPos.of(c.getLongOr("Peer", 0L));
            BlockPos peer = peerRemap.getOrDefault(oldPeer, oldPeer);
            if (!validPeers.contains(peer)) continue;
            // RailRGB takes precedence over RGB, and either value is masked to 24 bits; for
            // example, 0xFF336699 becomes 0x336699.
            int rail = c.contains("RailRGB")
                ? c.getIntOr("RailRGB", 0) & 0xFFFFFF
                : c.getIntOr("RGB", 0) & 0xFFFFFF;
            // Zero tints are left out, so lookups fall back to the default of 0.
            if (rail != 0) {
                out.put(peer.immutable(), rail);
            }
        }
        return out;
    }

    private static Set<BlockPos> peersFromCurveList(CompoundTag tag, Map<BlockPos, BlockPos> peerRemap) {
        Set<BlockPos> peers = new HashSet<>();
        for (Tag value : tag.getListOrEmpty("AnchorPeerCurves")) {
            if (!(value instanceof CompoundTag c) || !c.contains("Peer")) continue;
            BlockPos oldPeer = BlockPos.of(c.getLongOr("Peer", 0L));
            // Immutable copies keep the set's keys stable.
            peers.add(peerRemap.getOrDefault(oldPeer, oldPeer).immutable());
        }
        return peers;
    }

    /** Maps stored peer positions that match neither curve end to the curve end opposite {@code self}. */
    private static Map<BlockPos, BlockPos> peerRemapFromTemplateCurves(
        CompoundTag tag,
        BlockPos self,
        HolderLookup.Provider registries
    ) {
        Map<BlockPos, BlockPos> remap = new HashMap<>();
        for (Tag value : tag.getListOrEmpty("AnchorPeerCurves")) {
            if (!(value instanceof CompoundTag c) || !c.contains("Peer") || !c.contains("Bezier")) continue;
            BlockPos oldPeer = BlockPos.of(c.getLongOr("Peer", 0L));
            BezierConnection bc = tryBuildBezier(c.getCompoundOrEmpty("Bezier"), self, registries);
            if (bc == null) continue;
            BlockPos p0 = bc.bePositions.getFirst();
            BlockPos p1 = bc.bePositions.getSecond();
            BlockPos fixed;
            // For example, with self at (0,6,0) and curve ends (0,6,0) and (8,6,4), a stored Peer
            // of (8,2,4) matches neither end and is remapped to (8,6,4).
            if (self.equals(p0)) {
                fixed = p1;
            } else if (self.equals(p1)) {
                fixed = p0;
            } else {
                // If self is neither end, the stored peer is kept as it is.
                fixed = oldPeer;
            }
            // Peers that already equal a curve end get no entry, because getOrDefault returns them
            // unchanged.
            if (!oldPeer.equals(p0) && !oldPeer.equals(p1)) {
                remap.put(oldPeer.immutable(), fixed.immutable());
            }
        }
        return remap;
    }

    @Nullable
    private static BezierConnection tryBuildBezier(
        CompoundTag bezierTag,
        BlockPos self,
        HolderLookup.Provider registries
    ) {
        try {
            // Any failure while reading the tag gives null, so a malformed entry skips only that
            // curve.
            return new BezierConnection(TagValueInput.create(ProblemReporter.DISCARDING, registries, bezierTag), self);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private CompoundTag resolveAnchorTag(BlockPos sourcePos, @Nullable StructureTemplate template) {
        // Cached NBT takes priority over the schematic.
        CompoundTag cached = CoasterPonderRestore.templateAnchorNbt(sourcePos);
        if (cached != null) {
            return cached.copy();
        }
        if (template == null) {
            return null;
        }
        // Default settings with origin ZERO keep the returned positions template-local, so they
        // compare directly with sourcePos.
        StructurePlaceSettings settings = new StructurePlaceSettings();
        for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(
            BlockPos.ZERO,
            settings,
            SampCoastersBlocks.COASTER_ANCHORPOINT.get()
        )) {
            // Anchor blocks that carry no block-entity NBT are passed over.
            if (info.pos().equals(sourcePos) && info.nbt() != null) {
                return info.nbt().copy();
            }
        }
        return null;
    }

    @Nullable
    private static StructureTemplate loadTemplate() {
        // The result may be null; tick then relies on the cache alone.
        return PonderSceneRegistry.loadSchematic(PONDER_TRACK_SCHEMATIC);
    }
}
