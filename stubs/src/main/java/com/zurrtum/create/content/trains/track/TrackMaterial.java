// Stand-in for Create's TrackMaterial: a named kind of track and the block it places; every material made is kept by id.
package com.zurrtum.create.content.trains.track;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.zurrtum.create.AllBlocks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class TrackMaterial {
    private static final Map<Identifier, TrackMaterial> ALL = new LinkedHashMap<>();
    /** Create's plain track, the material of anything that is not a track block's item. */
    public static final TrackMaterial ANDESITE = new TrackMaterial(Identifier.fromNamespaceAndPath("create", "andesite"), () -> AllBlocks.TRACK);
    public static final Codec<TrackMaterial> CODEC = Identifier.CODEC.comapFlatMap(
        id -> ALL.containsKey(id) ? DataResult.success(ALL.get(id)) : DataResult.error(() -> "unknown track material " + id),
        TrackMaterial::getId);

    private final Identifier id;
    private final Supplier<Block> block;

    public TrackMaterial(Identifier id, Supplier<Block> block) {
        this.id = id;
        this.block = block;
        ALL.put(id, this);
    }

    public Identifier getId() {
        return id;
    }

    public Block getBlock() {
        return block.get();
    }

    /** The material of the track block {@code item} places; andesite for any other item. */
    public static TrackMaterial fromItem(Item item) {
        return item instanceof BlockItem bi && bi.getBlock() instanceof TrackBlock track ? track.getMaterial() : ANDESITE;
    }
}
