// Stand-in for Fabric Loader (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.server.MinecraftServer;
import org.spongepowered.asm.mixin.Mixins;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** Finds each mod's {@code fabric.mod.json} on the classpath and calls its entrypoints, as Fabric Loader does. */
public final class ModLoader {

    private static final Set<String> DONE = new HashSet<>();

    private ModLoader() {
    }

    /** The game's start: bootstrap the game, then every "main" entrypoint, then every "client" one. */
    public static void launchClient() {
        MinecraftServer.bootstrap(ModLoader::initMain);
        initClient();
    }

    /** Creates and calls every "main" entrypoint ({@link ModInitializer}), once per JVM. */
    public static void initMain() {
        run("main", o -> ((ModInitializer) o).onInitialize());
    }

    /** Creates and calls every "client" entrypoint ({@link ClientModInitializer}), once per JVM. */
    public static void initClient() {
        run("client", o -> ((ClientModInitializer) o).onInitializeClient());
    }

    private static synchronized void run(String key, Consumer<Object> call) {
        if (!DONE.add(key)) return;
        try {
            for (JsonObject mod : mods()) {
                JsonObject points = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
                if (!points.has(key)) continue;
                for (JsonElement e : points.getAsJsonArray(key)) {
                    call.accept(Class.forName(className(e)).getDeclaredConstructor().newInstance());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the " + key + " entrypoints", e);
        }
    }

    /** An entrypoint's class: a class name, or {"adapter": ..., "value": class name}. */
    private static String className(JsonElement e) {
        return e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
    }

    /** Hands every mixin config of the mods to the Mixin library. */
    public static void addMixinConfigs() {
        mixinConfigs(mods()).forEach(Mixins::addConfiguration);
    }

    /**
     * The mixin configs named by the mods' "mixins" (a file name, or {"config": file, "environment":
     * "client"|"server"|"*"}); the game is a client, so server-only ones are left out.
     */
    private static List<String> mixinConfigs(List<JsonObject> mods) {
        List<String> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (!mod.has("mixins")) continue;
            for (JsonElement e : mod.getAsJsonArray("mixins")) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
                if (o != null && o.has("environment") && o.get("environment").getAsString().equals("server")) continue;
                out.add(o != null ? o.get("config").getAsString() : e.getAsString());
            }
        }
        return out;
    }

    /** The mods' packages ("a.b."): those of their entrypoint classes and of their mixin configs. */
    public static Set<String> packages() {
        List<JsonObject> mods = mods();
        Set<String> out = new LinkedHashSet<>();
        for (JsonObject mod : mods) {
            if (!mod.has("entrypoints")) continue;
            for (var points : mod.getAsJsonObject("entrypoints").entrySet()) {
                for (JsonElement e : points.getValue().getAsJsonArray()) {
                    String name = className(e);
                    out.add(name.substring(0, name.lastIndexOf('.') + 1));
                }
            }
        }
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (String config : mixinConfigs(mods)) out.add(json(loader.getResource(config)).get("package").getAsString() + ".");
        return out;
    }

    /** Every {@code fabric.mod.json} on the class path. */
    private static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                mods.add(json(url));
                if (mods.getLast().get("schemaVersion").getAsInt() != 1) throw new IllegalStateException("schemaVersion of " + url);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private static JsonObject json(URL url) {
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
