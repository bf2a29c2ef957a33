package dev.samp.sampcoasters.track.cart;

import dev.samp.sampphysics.api.PodZone;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** Finds cart bearing blocks in a pod's zone; positions are absolute zone coordinates. */
public final class CoasterCartZoneScan {
    /** The first bearing found (null for none) and how many there are. */
    public record BearingScanResult(@Nullable BlockPos representative, int bearingCount) {}

    private CoasterCartZoneScan() {}

    public static BearingScanResult scanBearingCells(PodZone zone, Block bearing) {
        BlockPos[] first = {null};
        int[] count = {0};
        forEachBearingWorldCell(zone, bearing, cell -> {
            if (count[0]++ == 0) first[0] = cell.immutable();
        });
        return new BearingScanResult(first[0], count[0]);
    }

    @Nullable
    public static BlockPos representativeBearingZonePos(PodZone zone, Block bearing) {
        return scanBearingCells(zone, bearing).representative();
    }

    /** Visits each bearing cell of the used box; the position handed over may be reused. */
    public static void forEachBearingWorldCell(PodZone zone, Block bearing, Consumer<BlockPos> visit) {
        BlockPos center = zone.center();
        LevelAccessor blocks = zone.localBlocks();
        zone.forEachUsedSpot(spot -> {
            if (blocks.getBlockState(spot.subtract(center)).is(bearing)) visit.accept(spot);
        });
    }
}
