// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The English (en_us) translations: every {@code assets/<namespace>/lang/en_us.json} found on the
 * class path (directories and jars, the context class loader's and this class's), read once on
 * first use. The {@code minecraft} namespace is read first, the others after it in name order,
 * so a mod's file wins over the game's for the same key.
 */
public final class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    /** The loaded language (read from the class path on the first call). */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                l = instance;
                if (l == null) instance = l = new Language(load());
            }
        }
        return l;
    }

    /** The translation of {@code key}, or the key itself. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    /** The translation of {@code key}, or {@code fallback}. */
    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    // ---- loading ----

    private static Map<String, String> load() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry));
        }
        List<ClassLoader> loaders = new ArrayList<>();
        loaders.add(Thread.currentThread().getContextClassLoader());
        loaders.add(Language.class.getClassLoader());
        for (ClassLoader loader : loaders) {
            if (loader == null) continue;
            if (loader instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) addRoot(roots, url);
            }
            try {
                Enumeration<URL> found = loader.getResources("assets");
                while (found.hasMoreElements()) addAssetsRoot(roots, found.nextElement());
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot list assets on the class path", e);
            }
        }

        // namespace -> texts of its en_us.json files, namespaces in name order
        Map<String, List<String>> files = new TreeMap<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Path root : roots) scanRoot(root, files, seen);

        Map<String, String> out = new HashMap<>();
        List<String> order = new ArrayList<>(files.keySet());
        if (order.remove("minecraft")) order.addFirst("minecraft");
        for (String namespace : order) {
            for (String json : files.get(namespace)) readInto(json, out);
        }
        return out;
    }

    private static void addRoot(Set<Path> roots, URL url) {
        if (!"file".equals(url.getProtocol())) return;
        try {
            roots.add(Path.of(url.toURI()));
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            // not a plain file location
        }
    }

    /** A URL of an {@code assets} directory: its class-path root is the parent directory or the jar. */
    private static void addAssetsRoot(Set<Path> roots, URL assets) {
        try {
            if ("file".equals(assets.getProtocol())) {
                Path parent = Path.of(assets.toURI()).getParent();
                if (parent != null) roots.add(parent);
            } else if ("jar".equals(assets.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) assets.openConnection();
                connection.setUseCaches(false);
                addRoot(roots, connection.getJarFileURL());
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException ignored) {
            // not a location this loader can read
        }
    }

    private static void scanRoot(Path root, Map<String, List<String>> files, Set<String> seen) {
        try {
            if (Files.isDirectory(root)) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) return;
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path ns : namespaces.sorted().toList()) {
                        Path file = ns.resolve("lang").resolve("en_us.json");
                        if (Files.isRegularFile(file) && seen.add(file.toRealPath().toString())) {
                            files.computeIfAbsent(ns.getFileName().toString(), k -> new ArrayList<>())
                                    .add(Files.readString(file, StandardCharsets.UTF_8));
                        }
                    }
                }
            } else if (Files.isRegularFile(root)) {
                String name = root.getFileName().toString();
                if (!name.endsWith(".jar") && !name.endsWith(".zip")) return;
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        Matcher m = LANG_ENTRY.matcher(entry.getName());
                        if (m.matches() && seen.add(root.toRealPath() + "!/" + entry.getName())) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                files.computeIfAbsent(m.group(1), k -> new ArrayList<>())
                                        .add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read language files under " + root, e);
        }
    }

    /** Puts the string entries of one en_us.json into {@code out}. */
    private static void readInto(String json, Map<String, String> out) {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) throw new IllegalStateException("A language file is not a JSON object");
        JsonObject object = root.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            JsonElement value = e.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                out.put(e.getKey(), value.getAsString());
            }
        }
    }
}
