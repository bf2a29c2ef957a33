// Stand-in for Ponder's PonderIndex: the Ponder plugins mods have added, and the scenes they register for each item.
package com.zurrtum.create.client.ponder.foundation;

import com.zurrtum.create.client.ponder.api.PonderPlugin;
import com.zurrtum.create.client.ponder.api.scene.PonderStoryBoard;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new CopyOnWriteArrayList<>();
    private static final Map<Identifier, List<Scene>> SCENES = new ConcurrentHashMap<>();

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static List<PonderPlugin> getPlugins() {
        return List.copyOf(PLUGINS);
    }

    /** Builds the index: each plugin registers its scenes (their storyboards are not played here). */
    public static void registerAll() {
        SCENES.clear();
        for (PonderPlugin plugin : PLUGINS) {
            plugin.registerScenes((id, schematic, board) ->
                SCENES.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new Scene(schematic, board)));
        }
    }

    /** The scenes registered for an item, in registration order. */
    public static List<Scene> scenesOf(Identifier item) {
        return List.copyOf(SCENES.getOrDefault(item, List.of()));
    }

    public record Scene(String schematic, PonderStoryBoard storyBoard) {
    }
}
