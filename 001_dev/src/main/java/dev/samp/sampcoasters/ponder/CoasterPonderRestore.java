package dev.samp.sampcoasters.ponder;

import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.api.scene.SceneBuilder;
import com.zurrtum.create.client.ponder.foundation.PonderScene;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.hooks.ponder.PonderLevelAccess;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the anchor tags a ponder level was restored with and loads them, moved to the display
 * height, into the anchors of the displayed layer.
 */
public final class CoasterPonderRestore {

    /** Root compound of the anchor's saved data; tags without it keep the keys at the top level. */
    private static final String ROOT = "SampCoastersData";

    /** Anchor tags of the last restored ponder level, by position. */
    private static final Map<BlockPos, CompoundTag> TEMPLATES = new HashMap<>();

    private CoasterPonderRestore() {
    }

    public static void onLevelRestore(PonderLevel level) {
        TEMPLATES.clear();
        ((PonderLevelAccess) level).sampcoasters$originalBlockEntities().forEach((pos, tag) -> {
            if (level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity) {
                TEMPLATES.put(pos.immutable(), tag.copy());
            }
        });
    }

    @Nullable
    public static CompoundTag templateAnchorNbt(BlockPos pos) {
        return TEMPLATES.get(pos);
    }

    /**
     * Once the scene plays to this point, each anchor at {@code displayY} reloads the state the
     * anchor at {@code sourceY} was restored with.
     */
    public static void applyDisplayedAnchorLayer(SceneBuilder scene, int sourceY, int displayY, BlockPos... anchorXz) {
        scene.addInstruction((Consumer<PonderScene>) ponderScene -> {
            PonderLevel level = ponderScene.getLevel();
            for (BlockPos xz : anchorXz) {
                BlockPos source = xz.atY(sourceY);
                CompoundTag template = templateAnchorNbt(source);
                if (template == null || !(level.getBlockEntity(xz.atY(displayY)) instanceof CoasterAnchorpointBlockEntity anchor)) {
                    continue;
                }
                CompoundTag tag = template.copy();
                CompoundTag data = tag.getCompound(ROOT).orElse(null);
                if (data == null) {
                    data = tag;
                    tag = new CompoundTag();
                    tag.put(ROOT, data);
                }
                // read() moves every stored position from Origin to the display anchor.
                if (!data.contains("Origin")) {
                    data.putLong("Origin", source.asLong());
                }
                anchor.reloadCurveDataForPonder(tag, level.registryAccess());
            }
        });
    }

    /** Moves the peers and curves of an anchor tag by {@code dy}; returns the compound holding them. */
    public static CompoundTag translateAnchorTagForDisplay(CompoundTag tag, int dy) {
        CompoundTag data = tag.getCompound(ROOT).orElse(tag);
        for (Tag value : data.getListOrEmpty("AnchorPeerCurves")) {
            if (!(value instanceof CompoundTag c)) continue;
            shiftPeer(c, dy);
            BezierConnection.CODEC.parse(NbtOps.INSTANCE, c.getCompoundOrEmpty("Bezier")).result().ifPresent(bc -> {
                bc.bePositions.replace(p -> p.above(dy));
                bc.starts.replace(v -> v.add(0, dy, 0));
                c.put("Bezier", BezierConnection.CODEC.encodeStart(NbtOps.INSTANCE, bc).getOrThrow());
            });
        }
        for (Tag value : data.getListOrEmpty("AnchorPeerCurveTints")) {
            if (value instanceof CompoundTag c) shiftPeer(c, dy);
        }
        return data;
    }

    private static void shiftPeer(CompoundTag c, int dy) {
        if (c.contains("Peer")) {
            c.putLong("Peer", BlockPos.of(c.getLongOr("Peer", 0L)).above(dy).asLong());
        }
    }
}
