// Stand-in for Minecraft's ServerAdvancementManager: the server's advancements by id, read from every
// data/<namespace>/advancement/**/*.json on the classpath (criteria parsed with their triggers' codecs; of the display,
// the title, frame and whether it is announced in chat).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/advancement/(.+)\\.json");
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        try {
            // Advancements are read once, from the classpath's data folders, when the manager is
            // built, unlike Minecraft, which loads them from the server's data packs on each
            // reload.
            for (URL root : Collections.list(getClass().getClassLoader().getResources("data"))) {
                if (root.getProtocol().equals("file")) {
                    Path data = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            String name = "data/" + data.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/");
                            if (FILE.matcher(name).matches()) try (InputStream in = Files.newInputStream(f)) { load(name, in); }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                        if (FILE.matcher(entry.getName()).matches()) try (InputStream in = jar.getInputStream(entry)) { load(entry.getName(), in); }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the advancement in the file; one that does not parse is logged and left out, as the game does. */
    private void load(String name, InputStream in) {
        Matcher m = FILE.matcher(name);
        m.matches();
        try {
            Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("criteria").entrySet()) {
                JsonObject c = e.getValue().getAsJsonObject();
                String trigger = c.get("trigger").getAsString();
                criteria.put(e.getKey(), criterion(Objects.requireNonNull(BuiltInRegistries.TRIGGER_TYPES.getValue(Identifier.parse(trigger)),
                    () -> "unknown trigger " + trigger), c.has("conditions") ? c.get("conditions") : new JsonObject()));
            }
            JsonObject display = json.getAsJsonObject("display");
            // The frame is kept as any string given, with task when missing, unlike Minecraft,
            // which accepts only task, goal or challenge.
            add(new AdvancementHolder(Identifier.fromNamespaceAndPath(m.group(1), m.group(2)), new Advancement(criteria, title(display),
                display != null && display.has("frame") ? display.get("frame").getAsString() : "task")));
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Skipped advancement {}: {}", name, e.toString());
        }
    }

    /** The display's title (a string, or a text or translate object), or null where there is none to announce. */
    private static Component title(JsonObject display) {
        if (display == null || display.has("announce_to_chat") && !display.get("announce_to_chat").getAsBoolean()) return null;
        JsonElement title = display.get("title");
        // Only a plain string, a translate key or a text field is read, unlike Minecraft, which
        // parses the full text component; translate arguments, styles and extra parts are dropped
        // here.
        if (title.isJsonPrimitive()) return Component.literal(title.getAsString());
        JsonObject t = title.getAsJsonObject();
        return t.has("translate") ? Component.translatable(t.get("translate").getAsString()) : Component.literal(t.get("text").getAsString());
    }

    private static <T extends CriterionTriggerInstance> Criterion<T> criterion(CriterionTrigger<T> trigger, JsonElement conditions) {
        return new Criterion<>(trigger, trigger.codec().parse(JsonOps.INSTANCE, conditions).getOrThrow());
    }

    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
    public AdvancementHolder get(Identifier id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
