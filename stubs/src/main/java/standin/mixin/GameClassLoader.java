// Stands in for Fabric Loader's Knot class loader: the game and the mods are defined here, each class passed through
// Mixin's transformer with every mixin config that the mods' fabric.mod.json name. Mixin, ASM, MixinExtras, the
// logging and test frameworks and this package stay in the parent loader. Used as the JVM's system class loader
// (-Djava.system.class.loader=standin.mixin.GameClassLoader), or made by the launcher when started without it.
package standin.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

public final class GameClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Packages loaded by the parent: the JDK, Mixin and its tools, the libraries that must be one copy, tests. */
    private static final List<String> PARENT = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
        "org.objectweb.asm.", "com.llamalad7.mixinextras.", "org.slf4j.", "org.junit.", "org.opentest4j.",
        "org.apiguardian.", "org.apache.maven.", "standin.mixin.");
    private static volatile GameClassLoader current;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    private IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    /** The loader the game runs in, once one is made. */
    static GameClassLoader current() {
        return current;
    }

    /** Bootstraps Mixin with the mods' configs, as Fabric Loader does before the game's first class. */
    private synchronized IMixinTransformer transformer() {
        if (transformer != null) return transformer;
        current = this;
        MixinBootstrap.init();
        List<String> configs = new ArrayList<>();
        try {
            for (URL url : Collections.list(getParent().getResources("fabric.mod.json"))) {
                try (InputStreamReader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                    if (!mod.has("mixins")) continue;
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        configs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                        Mixins.addConfiguration(configs.getLast());
                    }
                }
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin could not reach its default phase", e);
        }
        transformer = StandinMixinService.transformer();
        MixinExtrasBootstrap.init();
        // Every mixin is applied to its target now (the targets loaded, not initialised), so one that does not apply
        // stops the start with Mixin's own error.
        transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), GameClassLoader.class.getName());
        for (Config config : Mixins.getConfigs()) {
            for (String target : config.getConfig().getTargets()) {
                try {
                    Class.forName(target.replace('/', '.'), false, this);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Mixin target " + target + " of " + config.getName() + " is missing", e);
                }
            }
        }
        System.out.println("Mixin configs applied: " + String.join(", ", configs));
        return transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = getParent().getResource(path);
                byte[] bytes = url == null ? null : read(url);
                IMixinTransformer mixin = transformer();
                if (bytes != null) bytes = mixin.transformClassBytes(name, name, bytes);
                else bytes = mixin.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                if (bytes == null) return super.loadClass(name, resolve);
                definePackageOf(name);
                c = defineClass(name, bytes, 0, bytes.length, url == null ? null : domain(url, path));
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The class file's bytes as they stand on the class path (the bytecode provider's source too). */
    static byte[] read(URL url) {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void definePackageOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try {
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException alreadyDefined) { // another thread defined it first
            }
        }
    }

    /** One protection domain per jar or folder of the class path, so code sources read as in the game. */
    private ProtectionDomain domain(URL url, String path) {
        String root = url.toString().substring(0, url.toString().length() - path.length());
        if (root.startsWith("jar:") && root.endsWith("!/")) root = root.substring(4, root.length() - 2);
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(r).toURL(), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}
