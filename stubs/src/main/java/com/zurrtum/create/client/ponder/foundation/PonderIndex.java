// Stand-in for Ponder's PonderIndex: the Ponder plugins mods have added, the scenes they register for each item, and
// those scenes built when Ponder opens for an item.
package com.zurrtum.create.client.ponder.foundation;

import com.zurrtum.create.client.ponder.api.PonderPlugin;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.api.scene.PonderStoryBoard;
import com.zurrtum.create.client.ponder.api.scene.SceneBuildingUtil;
import com.zurrtum.create.client.ponder.foundation.registration.PonderSceneRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new CopyOnWriteArrayList<>();
    private static final Map<Identifier, List<Scene>> SCENES = new ConcurrentHashMap<>();

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static List<PonderPlugin> getPlugins() {
        return List.copyOf(PLUGINS);
    }

    /** Builds the index: each plugin registers its scenes (their storyboards run when the scenes are compiled). */
    public static void registerAll() {
        SCENES.clear();
        for (PonderPlugin plugin : PLUGINS) {
            plugin.registerScenes((id, schematic, board) ->
                SCENES.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new Scene(plugin.getModId(), schematic, board)));
        }
    }

    /** The scenes registered for an item, in registration order. */
    public static List<Scene> scenesOf(Identifier item) {
        return List.copyOf(SCENES.getOrDefault(item, List.of()));
    }

    /**
     * The scenes of an item built as Ponder opens them: each in a world of its schematic (under the registering mod's
     * assets), its storyboard run on a scene builder.
     */
    public static List<PonderScene> compile(Identifier item, RegistryAccess registryAccess) {
        List<PonderScene> scenes = new ArrayList<>();
        for (Scene s : scenesOf(item)) {
            StructureTemplate schematic = PonderSceneRegistry.loadSchematic(Identifier.fromNamespaceAndPath(s.namespace(), s.schematic()));
            PonderScene scene = new PonderScene(new PonderLevel(registryAccess, schematic), s.namespace());
            s.storyBoard().program(new PonderSceneBuilder(scene), new SceneBuildingUtil());
            scenes.add(scene);
        }
        return scenes;
    }

    public record Scene(String namespace, String schematic, PonderStoryBoard storyBoard) {
    }
}
