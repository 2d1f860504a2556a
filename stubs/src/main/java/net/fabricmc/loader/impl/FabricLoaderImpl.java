// Stand-in for Fabric Loader itself: reads fabric.mod.json files from the classpath and starts their client entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private FabricLoaderImpl() {
    }

    /** The game dir is the working directory unless the system property game.dir names another. */
    public Path getGameDir() {
        return Path.of(System.getProperty("game.dir", "")).toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        for (JsonObject mod : mods()) {
            if (id.equals(mod.get("id").getAsString())) {
                String version = mod.get("version").getAsString();
                // Each call re-reads every fabric.mod.json on the classpath, unlike Fabric Loader,
                // which reads mod metadata once at startup.
                return Optional.of(() -> () -> () -> version);
            }
        }
        return Optional.empty();
    }

    /** Creates every class named under entrypoints.client and calls its onInitializeClient. */
    public void startClient() throws ReflectiveOperationException {
        for (JsonObject mod : mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                // Each entry must be a class-name string; Fabric Loader also accepts object
                // entries with an adapter.
                Class<?> type = Class.forName(name.getAsString(), true, classLoader());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    private static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(classLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    mods.add(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return mods;
    }

    private static ClassLoader classLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
