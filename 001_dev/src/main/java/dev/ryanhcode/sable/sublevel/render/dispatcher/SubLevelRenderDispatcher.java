/*
 * Hands out render data for client sub-levels through one shared instance. Every render data it
 * creates is a no-op kind, and rebuild does nothing with the sub-levels it is given.
 */
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.NoopSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

public final class SubLevelRenderDispatcher {

    private static final SubLevelRenderDispatcher INSTANCE = new SubLevelRenderDispatcher();

    public static SubLevelRenderDispatcher get() {
        return INSTANCE;
    }

    public SubLevelRenderData resize(final ClientSubLevel subLevel, final SubLevelRenderData renderData) {
        // An existing render data is returned unchanged; only a null one is replaced by a fresh
        // no-op instance.
        return renderData != null ? renderData : new NoopSubLevelRenderData(subLevel);
    }

    public SubLevelRenderData createRenderData(final ClientSubLevel subLevel) {
        return new NoopSubLevelRenderData(subLevel);
    }

    public void rebuild(final Iterable<ClientSubLevel> subLevels) {
    }
}
