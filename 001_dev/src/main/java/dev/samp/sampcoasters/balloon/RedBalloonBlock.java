/*
 * Defines the block that sits at the origin of a balloon pod. It holds a BalloonBlockEntity and is
 * not drawn by the engine. When it is removed, it hands its pod to BalloonRemoval before the usual
 * neighbour handling runs.
 */
package dev.samp.sampcoasters.balloon;

import com.mojang.serialization.MapCodec;

import dev.samp.sampcoasters.compat.BlockCodecs;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** The balloon block at the origin of a balloon pod; carries the BalloonBlockEntity. */
public class RedBalloonBlock extends BaseEntityBlock implements PodBlock {
    /**
     * Returned by codec(); BlockCodecs builds it from the properties constructor.
     */
    public static final MapCodec<RedBalloonBlock> CODEC = BlockCodecs.of(RedBalloonBlock::new);

    public RedBalloonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Properties meant for this block: red map colour, strength 0.5, wool sounds and no occlusion,
     * so faces behind it still render.
     */
    public static BlockBehaviour.Properties defaultProperties() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_RED)
            .strength(0.5F)
            .sound(SoundType.WOOL)
            .noOcclusion();
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed balloon block gets its own BalloonBlockEntity at its position.
        return new BalloonBlockEntity(pos, state);
    }

    @Override
    public boolean renderedByEngine(BlockState state) {
        // Drawn by CoasterPodLayer, tinted with the balloon's colour.
        return false;
    }

    /**
     * The pod is looked up at this position first, so nothing extra happens when no server pod is
     * there.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // The balloon block is gone, so its pod goes too (a no-op while BalloonRemoval is removing it).
        if (Pods.at(level, pos) instanceof ServerPod balloon) {
            BalloonRemoval.onBalloonBlockRemoved(level, balloon);
        }
        // The super call comes last, so the usual neighbour handling still runs after the pod has
        // been handled.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
