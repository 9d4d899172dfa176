// Stand-in for Fabric Loader's FabricLoader: config dir and the mod's own metadata from /fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        Path dir = Path.of(System.getProperty("fabric.configDir", "run/config"));
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json");
        if (in == null) return Optional.empty();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Only the one /fabric.mod.json on the classpath is read, and only for its own id,
            // while Fabric Loader finds a container for any loaded mod.
            if (!json.has("id") || !id.equals(json.get("id").getAsString())) return Optional.empty();
            String version = json.get("version").getAsString();
            Version v = () -> version;
            ModMetadata metadata = () -> v;
            return Optional.of(() -> metadata);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
