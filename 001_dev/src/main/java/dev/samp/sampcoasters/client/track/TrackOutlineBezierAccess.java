package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackBlockEntity;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a spline's data from Create's track outline selection.
 */
public final class TrackOutlineBezierAccess {
    private TrackOutlineBezierAccess() {
    }

    /**
     * Primary curve of {@code sel}'s block entity that leads to the selection's curve target;
     * null if there is none.
     */
    @Nullable
    public static BezierConnection primaryBezierForSelection(TrackBlockOutline.BezierPointSelection sel) {
        TrackBlockEntity tbe = sel.blockEntity();
        BlockPos key = sel.loc().curveTarget();
        // Only primary connections count, so the secondary of a curve pair never matches.
        for (BezierConnection c : tbe.getConnections().values()) {
            if (c.isPrimary() && c.getKey().equals(key)) {
                return c;
            }
        }
        return null;
    }
}
