/*
 * Declares the mod's blocks and their block entity types through Registrations helpers created
 * with the mod id. There are five blocks: track material, cart, anchorpoint, rivet and red
 * balloon. Three of them, rivet, balloon and anchorpoint, get a block entity type. Each type is
 * built inside a supplier that looks up its block with get() only when it runs, so that block's
 * registration must resolve first. SampCoasters reads COASTER_ANCHORPOINT while its own static
 * fields are set up, which brings this class's registrations in with it.
 */
package dev.samp.sampcoasters;

import dev.samp.sampcoasters.track.CoasterTrackMaterialBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.cart.CoasterCartBlock;
import dev.samp.sampcoasters.wiring.registry.Registered;
import dev.samp.sampcoasters.wiring.registry.RegisteredBlock;
import dev.samp.sampcoasters.wiring.registry.Registrations;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class SampCoastersBlocks {
    public static final Registrations.Blocks BLOCKS = Registrations.createBlocks(SampCoasters.MOD_ID);

    /**
     * The track material block is made from CoasterTrackMaterials.COASTER. noOcclusion keeps it
     * from hiding the faces of neighbouring blocks, while forceSolidOn still marks it as solid.
     */
    public static final RegisteredBlock<CoasterTrackMaterialBlock> COASTER_TRACK_MATERIAL =
        BLOCKS.registerBlock(
            "coaster_track_material",
            props -> new CoasterTrackMaterialBlock(props, CoasterTrackMaterials.COASTER),
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(0.8F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .forceSolidOn()
        );

    public static final RegisteredBlock<CoasterCartBlock> COASTER_CART_BLOCK =
        BLOCKS.registerBlock(
            "coaster_cart",
            CoasterCartBlock::new,
            CoasterCartBlock.defaultProperties()
        );

    public static final RegisteredBlock<CoasterAnchorpointBlock> COASTER_ANCHORPOINT =
        BLOCKS.registerBlock(
            "coaster_anchorpoint",
            CoasterAnchorpointBlock::new,
            CoasterAnchorpointBlock.defaultProperties()
        );

    public static final RegisteredBlock<dev.samp.sampcoasters.rivet.RivetBlock> RIVET =
        BLOCKS.registerBlock(
            "rivet",
            dev.samp.sampcoasters.rivet.RivetBlock::new,
            dev.samp.sampcoasters.rivet.RivetBlock.defaultProperties()
        );

    public static final RegisteredBlock<dev.samp.sampcoasters.balloon.RedBalloonBlock> RED_BALLOON =
        BLOCKS.registerBlock("red_balloon", dev.samp.sampcoasters.balloon.RedBalloonBlock::new,
                dev.samp.sampcoasters.balloon.RedBalloonBlock.defaultProperties());

    /**
     * Block entity types live in their own registrar keyed to the BLOCK_ENTITY_TYPE registry.
     * Their suppliers read the block fields above when they run, not when this field is set.
     */
    public static final Registrations<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
        Registrations.create(Registries.BLOCK_ENTITY_TYPE, SampCoasters.MOD_ID);

    /**
     * Attaches RivetBlockEntity to the rivet block only, so no other block can hold this entity
     * type.
     */
    public static final Registered<BlockEntityType<?>, BlockEntityType<dev.samp.sampcoasters.rivet.RivetBlockEntity>> RIVET_BE =
        BLOCK_ENTITY_TYPES.register(
            "rivet",
            () -> FabricBlockEntityTypeBuilder.create(dev.samp.sampcoasters.rivet.RivetBlockEntity::new, SampCoastersBlocks.RIVET.get()).build()
        );

    /**
     * Registered under the same "red_balloon" id as its block, but in the block entity registry.
     */
    public static final Registered<BlockEntityType<?>, BlockEntityType<dev.samp.sampcoasters.balloon.BalloonBlockEntity>> BALLOON_BE =
        BLOCK_ENTITY_TYPES.register(
            "red_balloon",
            () -> FabricBlockEntityTypeBuilder.create(dev.samp.sampcoasters.balloon.BalloonBlockEntity::new, RED_BALLOON.get()).build()
        );

    public static final Registered<BlockEntityType<?>, BlockEntityType<CoasterAnchorpointBlockEntity>> COASTER_ANCHORPOINT_BE =
        BLOCK_ENTITY_TYPES.register(
            "coaster_anchorpoint",
            () -> FabricBlockEntityTypeBuilder.create(CoasterAnchorpointBlockEntity::new, COASTER_ANCHORPOINT.get()).build()
        );

    private SampCoastersBlocks() {
    }
}
