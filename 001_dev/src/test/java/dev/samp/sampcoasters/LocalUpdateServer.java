package dev.samp.sampcoasters;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Before the first test class starts the mods (once per JVM), points the update check's settings file at an HTTP
 * server on this machine that names a newer version, as a user would edit that file; so no test reaches outside.
 * Every test class gets it through extension autodetection (junit-platform.properties).
 */
public class LocalUpdateServer implements BeforeAllCallback {
    public static final String LATEST = "99.0.0";
    /** The server's address; {@code /current.json} names this version as the newest, other paths answer 404. */
    public static String base;
    public static String page;

    @Override
    public void beforeAll(ExtensionContext context) {
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
            .getOrComputeIfAbsent(LocalUpdateServer.class, k -> start(), AutoCloseable.class);
    }

    private static AutoCloseable start() {
        try {
            if (System.getProperty("fabric.configDir") == null) {
                System.setProperty("fabric.configDir", Files.createTempDirectory("sampcoasters-test").toString());
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            page = base + "/download";
            byte[] body = ("{\"latest\": \"" + LATEST + "\", \"page\": \"" + page + "\"}").getBytes(StandardCharsets.UTF_8);
            server.createContext("/versions.json", exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            byte[] current = "{\"latest\": \"1.4.0\"}".getBytes(StandardCharsets.UTF_8);
            server.createContext("/current.json", exchange -> {
                exchange.sendResponseHeaders(200, current.length);
                exchange.getResponseBody().write(current);
                exchange.close();
            });
            server.start();
            Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("sampcoasters-updates.properties"),
                "check=true\naddress=" + base + "/versions.json\n");
            return () -> server.stop(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
