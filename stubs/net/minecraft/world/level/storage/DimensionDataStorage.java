// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The saved data of one level: one instance per id. Data read from disk stays as JSON until its
 * type first asks for it, then is decoded with the type's codec; data never saved starts from the
 * type's constructor. Saving encodes every instance with its codec (and keeps JSON never asked
 * for), one file {@code <dir>/<namespace>/<path>.json} per id.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues()
            .disableHtmlEscaping().create();

    private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new LinkedHashMap<>();
    private final Map<Identifier, JsonElement> stored = new LinkedHashMap<>();

    /**
     * The one instance for {@code type}'s id: already in use, else decoded from the data read at
     * load time, else made by the type's constructor.
     */
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            put(type, data);
        }
        return data;
    }

    /** The instance for {@code type}'s id if it is in use or was saved, else null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        SavedData cached = cache.get(type.id());
        if (cached != null) return (T) cached;
        JsonElement json = stored.remove(type.id());
        if (json == null) return null;
        DataResult<T> result = type.codec().parse(JsonOps.INSTANCE, json);
        if (result.isError()) {
            LOGGER.error("Could not read saved data {}: {}", type.id(), result.errorMessage().orElse("?"));
            return null;
        }
        T data = result.getOrThrow();
        put(type, data);
        return data;
    }

    private void put(SavedDataType<?> type, SavedData data) {
        cache.put(type.id(), data);
        types.put(type.id(), type);
    }

    /**
     * Every entry as JSON: instances in use encoded with their codec (their dirty flag is
     * cleared), the rest as read.
     */
    public Map<Identifier, JsonElement> encodeAll() {
        Map<Identifier, JsonElement> out = new LinkedHashMap<>(stored);
        for (Map.Entry<Identifier, SavedData> e : cache.entrySet()) {
            JsonElement json = encode(types.get(e.getKey()), e.getValue());
            if (json != null) {
                out.put(e.getKey(), json);
                e.getValue().setDirty(false);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> @Nullable JsonElement encode(SavedDataType<T> type, SavedData data) {
        DataResult<JsonElement> result = type.codec().encodeStart(JsonOps.INSTANCE, (T) data);
        if (result.isError()) {
            LOGGER.error("Could not save data {}: {}", type.id(), result.errorMessage().orElse("?"));
            return null;
        }
        return result.getOrThrow();
    }

    /** Forgets everything and takes {@code entries} as the data read from disk. */
    public void loadAll(Map<Identifier, JsonElement> entries) {
        cache.clear();
        types.clear();
        stored.clear();
        stored.putAll(entries);
    }

    /** Writes every entry to {@code <dir>/<namespace>/<path>.json}. */
    public void save(Path dir) {
        try {
            for (Map.Entry<Identifier, JsonElement> e : encodeAll().entrySet()) {
                Path file = dir.resolve(e.getKey().getNamespace()).resolve(e.getKey().getPath() + ".json");
                Files.createDirectories(file.getParent());
                try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(e.getValue(), w);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not save data to " + dir, ex);
        }
    }

    /** Forgets everything and reads the files {@link #save} wrote under {@code dir} (none if it is missing). */
    public void load(Path dir) {
        Map<Identifier, JsonElement> entries = new LinkedHashMap<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    Path rel = dir.relativize(file);
                    if (rel.getNameCount() < 2) continue;
                    String namespace = rel.getName(0).toString();
                    String path = rel.subpath(1, rel.getNameCount()).toString().replace('\\', '/');
                    path = path.substring(0, path.length() - ".json".length());
                    Identifier id = Identifier.tryParse(namespace + ":" + path);
                    if (id == null) continue;
                    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        entries.put(id, JsonParser.parseReader(r));
                    }
                }
            } catch (IOException ex) {
                throw new UncheckedIOException("Could not load data from " + dir, ex);
            }
        }
        loadAll(entries);
    }
}
