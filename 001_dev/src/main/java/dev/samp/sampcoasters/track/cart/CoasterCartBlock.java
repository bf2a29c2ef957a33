/*
 * Defines the cart bearing block, with one boolean state for snap engagement that changes its body
 * shape, and a static sync that copies that flag into the bearing cells of a cart's zone. The sync
 * reads the current state at each world cell from the pod's level. It writes the updated state
 * into the zone's embedded block store at the matching offset from the zone centre. A per-pod memo
 * of the last synced value skips the scan when the flag is unchanged.
 */
package dev.samp.sampcoasters.track.cart;

import com.mojang.serialization.MapCodec;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.compat.BlockCodecs;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.api.ServerPod;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CoasterCartBlock extends Block implements PodBlock {
    public static final MapCodec<CoasterCartBlock> CODEC = BlockCodecs.of(CoasterCartBlock::new);

    public static final BooleanProperty SNAP_ENGAGED = BooleanProperty.create("snap_engaged");

    /**
     * Upper half of the cell, y from 0.5 to 1 across the full width, used in place of the normal
     * shape while engaged.
     */
    private static final VoxelShape SAMP_SNAP_ENGAGED_SHAPE =
            Shapes.box(0, 0.5, 0, 1, 1, 1);

    /**
     * Weak keys drop the memo when a pod is collected; a missing entry always forces a full sync.
     */
    private static final Map<ServerPod, Boolean> LAST_SNAP_ENGAGED_SYNCED =
            Collections.synchronizedMap(new WeakHashMap<>());

    public CoasterCartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(getStateDefinition().any().setValue(SNAP_ENGAGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(SampCoasters.COASTER_CART.get());
    }

    public static BlockBehaviour.Properties defaultProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.0F, 6.0F)
                .sound(SoundType.NETHERITE_BLOCK)
                .noOcclusion();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SNAP_ENGAGED);
    }

    @Override
    public VoxelShape bodyShape(BlockGetter blockGetter, BlockState state) {
        // When disengaged, the shape is the state's collision shape at the origin, evaluated with
        // the pod world's body context.
        return state.getValue(SNAP_ENGAGED)
                ? SAMP_SNAP_ENGAGED_SHAPE
                : state.getCollisionShape(blockGetter, BlockPos.ZERO, PodWorld.bodyContext());
    }

    /**
     * Persists snap-engaged on the cart's embedded bearing cells; does nothing when the value is unchanged
     * since the last sync for this cart.
     */
    public static void syncZoneSnapEngaged(ServerPod sub, boolean engaged) {
        Boolean prev = LAST_SNAP_ENGAGED_SYNCED.get(sub);
        if (prev != null && prev == engaged) {
            return;
        }
        // The value is recorded before the scan, so a second call with the same value returns
        // early even if no matching cell was found.
        LAST_SNAP_ENGAGED_SYNCED.put(sub, engaged);
        PodZone zone = sub.zone();
        LevelAccessor embedded = zone.localBlocks();
        BlockPos zoneOrigin = zone.center();
        CoasterCartBlock bearingBlock = SampCoastersBlocks.COASTER_CART_BLOCK.get();
        Level level = sub.getLevel();
        CoasterCartZoneScan.forEachBearingWorldCell(zone, bearingBlock, mut -> {
            BlockState cur = level.getBlockState(mut);
            if (!cur.is(bearingBlock)) {
                return;
            }
            // Cells already holding the requested value are not rewritten, so no update is
            // triggered for them.
            if (cur.getValue(SNAP_ENGAGED) == engaged) {
                return;
            }
            // Example: world cell (105,64,98) with zone centre (100,64,100) is written to local
            // (5,0,-2) in the embedded store.
            BlockPos local = mut.immutable().subtract(zoneOrigin);
            embedded.setBlock(local, cur.setValue(SNAP_ENGAGED, engaged), Block.UPDATE_ALL);
        });
    }
}
