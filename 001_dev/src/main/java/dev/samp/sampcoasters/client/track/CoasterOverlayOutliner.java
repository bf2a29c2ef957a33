package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.catnip.outliner.Outliner;

/**
 * Shared outliner instance for coaster overlays.
 */
public final class CoasterOverlayOutliner {

    /**
     * A single instance shared by all coaster overlays, so entry keys must be unique across them.
     */
    public static final Outliner INSTANCE = new Outliner();

    private CoasterOverlayOutliner() {}
}
