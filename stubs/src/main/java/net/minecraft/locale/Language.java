// Stand-in for Minecraft's Language: en_us translations read from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Every namespace's file is loaded, unlike Minecraft's default language, which reads only the
 * minecraft one.
 */
public final class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    private Language() {
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> spaces = Files.list(Paths.get(root.toURI()))) {
                        for (Path ns : (Iterable<Path>) spaces::iterator) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) try (InputStream in = Files.newInputStream(file)) { load(in); }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                        if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) try (InputStream in = jar.getInputStream(entry)) { load(in); }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load(InputStream in) {
        // Values are stored exactly as written, while Minecraft's loader rewrites %d and %f
        // placeholders to %s.
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
            table.put(e.getKey(), e.getValue().getAsString());
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public boolean has(String key) { return table.containsKey(key); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
}
