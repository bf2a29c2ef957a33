// Stand-in for Create's AllBlocks: the Create blocks the project places or reads, registered under the create namespace.
package com.zurrtum.create;

import com.zurrtum.create.content.redstone.displayLink.DisplayLinkBlock;
import com.zurrtum.create.content.trains.track.FakeTrackBlock;
import com.zurrtum.create.content.trains.track.TrackBlock;
import com.zurrtum.create.content.trains.track.TrackMaterial;

import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class AllBlocks {
    public static final DisplayLinkBlock DISPLAY_LINK = register("display_link", DisplayLinkBlock::new, Properties.of().noOcclusion());
    public static final FakeTrackBlock FAKE_TRACK = register("fake_track", FakeTrackBlock::new, Properties.of().noOcclusion());
    public static final Block INDUSTRIAL_IRON_BLOCK = register("industrial_iron_block", Block::new, Properties.of().strength(5, 6).sound(SoundType.NETHERITE_BLOCK));
    public static final Block SHAFT = register("shaft", Shaft::new, Properties.of().strength(0.8f).noOcclusion());
    public static final TrackBlock TRACK = register("track", p -> new TrackBlock(p, TrackMaterial.ANDESITE), Properties.of().strength(0.8f).noOcclusion());

    /** Create's shaft: a rod along one axis. */
    public static class Shaft extends Block {
        /**
         * Create's own shaft is a kinetic block with a block entity and a waterlogged property,
         * but this one is a plain block whose state holds only the axis, set to Y by default.
         */
        Shaft(Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.AXIS);
        }
    }

    private static <B extends Block> B register(String name, Function<Properties, B> factory, Properties properties) {
        Identifier id = Identifier.fromNamespaceAndPath("create", name);
        properties.setId(ResourceKey.create(Registries.BLOCK, id));
        return Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(properties));
    }
}
