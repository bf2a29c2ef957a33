// Stand-in for Ponder's PonderIndex: the Ponder plugins mods have added.
package com.zurrtum.create.client.ponder.foundation;

import com.zurrtum.create.client.ponder.api.PonderPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static List<PonderPlugin> getPlugins() {
        return List.copyOf(PLUGINS);
    }
}
