// Stand-in for Fabric Loader's FabricLoader: the mods read from every fabric.mod.json on the classpath (plus the
// built-in game and loader), their entrypoints, the game and config folders and the physical side.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ContactInformation;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private volatile EnvType env = EnvType.CLIENT;

    private record Mod(String id, Version version, String name, Map<String, List<String>> entrypoints, Map<String, String> contact)
            implements ModContainer, ModMetadata {
        public ModMetadata getMetadata() { return this; }
        public String getId() { return id; }
        public Version getVersion() { return version; }
        public String getName() { return name; }
        public ContactInformation getContact() { return key -> Optional.ofNullable(contact.get(key)); }
    }

    private record PlainVersion(String text) implements Version {
        public String getFriendlyString() { return text; }
        public int compareTo(Version o) { return text.compareTo(o.getFriendlyString()); }
    }

    private FabricLoader() {
        // Both built-in entries carry fixed versions and no entrypoints or contact data, where
        // Fabric Loader reports the versions actually running.
        add(new Mod("minecraft", version("1.21.11"), "Minecraft", Map.of(), Map.of()));
        add(new Mod("fabricloader", version("0.17.2"), "Fabric Loader", Map.of(), Map.of()));
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    add(read(JsonParser.parseReader(r).getAsJsonObject()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Mod read(JsonObject json) {
        String id = json.get("id").getAsString();
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (var e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement v : e.getValue().getAsJsonArray()) {
                    // An object entry keeps only its value and its adapter is ignored, so every
                    // entrypoint loads as a plain class, unlike Fabric Loader, which hands it to
                    // the named language adapter.
                    classes.add(v.isJsonObject() ? v.getAsJsonObject().get("value").getAsString() : v.getAsString());
                }
                entrypoints.put(e.getKey(), classes);
            }
        }
        Map<String, String> contact = new LinkedHashMap<>();
        if (json.has("contact")) {
            for (var e : json.getAsJsonObject("contact").entrySet()) contact.put(e.getKey(), e.getValue().getAsString());
        }
        return new Mod(id, version(json.get("version").getAsString()),
            json.has("name") ? json.get("name").getAsString() : id, entrypoints, contact);
    }

    private static Version version(String s) {
        try {
            return SemanticVersion.parse(s);
        } catch (VersionParsingException e) {
            return new PlainVersion(s);
        }
    }

    private void add(Mod mod) {
        if (mods.putIfAbsent(mod.id, mod) != null) throw new IllegalStateException("Duplicate mod id " + mod.id);
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    /** Instances of the classes every mod names under this entrypoint key, in mod order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String id : mods.keySet()) out.addAll(getEntrypoints(id, key, type));
        return out;
    }

    /** Stand-in only: the entrypoints of one mod, so the launcher can start a library before the mods using it. */
    public <T> List<T> getEntrypoints(String modId, String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : mods.get(modId).entrypoints.getOrDefault(key, List.of())) {
            try {
                // Each call makes new instances through the no-arg constructor, while Fabric
                // Loader's default adapter also accepts Class::field and Class::method references
                // and creates each entrypoint object once for later calls.
                out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new RuntimeException("Could not create entrypoint " + name + " of mod " + modId, e);
            }
        }
        return out;
    }

    /** System property fabric.gameDir, else the working directory. */
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", ".")).toAbsolutePath().normalize();
    }

    /** System property fabric.configDir, else config/ in the game dir; created when missing. */
    public Path getConfigDir() {
        String set = System.getProperty("fabric.configDir");
        Path dir = set != null ? Path.of(set).toAbsolutePath().normalize() : getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public EnvType getEnvironmentType() {
        return env;
    }

    /** Stand-in only: the launcher says which side it runs as (CLIENT by default: a game with an integrated server). */
    public void setEnvironmentType(EnvType type) {
        env = type;
    }
}
