package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * {@code start}, {@code axis}, and {@code normal} on one {@link BezierConnection} endpoint, or
 * {@code null} when {@code endpoint} is neither of the connection's positions.
 */
public record CoasterBezierEndpointData(Vec3 start, Vec3 axis, Vec3 normal) {

    @Nullable
    public static CoasterBezierEndpointData at(BezierConnection bc, BlockPos endpoint) {
        // First position is checked first, so a connection whose two ends share a position always
        // yields the first end's data.
        if (endpoint.equals(bc.bePositions.getFirst())) {
            return new CoasterBezierEndpointData(
                bc.starts.getFirst(),
                bc.axes.getFirst().normalize(),
                bc.normals.getFirst().normalize()
            );
        }
        if (endpoint.equals(bc.bePositions.getSecond())) {
            return new CoasterBezierEndpointData(
                bc.starts.getSecond(),
                bc.axes.getSecond().normalize(),
                bc.normals.getSecond().normalize()
            );
        }
        return null;
    }
}
