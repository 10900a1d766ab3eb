// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.resources;

/**
 * A namespaced id such as {@code minecraft:stone} or {@code bradatix:train}. The namespace may
 * hold {@code a-z 0-9 _ - .}, the path also {@code /}. Ids compare and hash by value.
 */
public final class Identifier implements Comparable<Identifier> {
    /** The namespace a bare path gets. */
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * The id {@code namespace:path}.
     *
     * @throws IllegalArgumentException if either part holds a character not allowed there
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Invalid namespace in id " + namespace + ":" + path);
        }
        if (!isValidPath(path)) {
            throw new IllegalArgumentException("Invalid path in id " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** The id {@code minecraft:path}. */
    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /**
     * Reads {@code namespace:path}, or a bare {@code path} as {@code minecraft:path}.
     *
     * @throws IllegalArgumentException if the text is not a valid id
     */
    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) throw new IllegalArgumentException("Not a valid id: " + text);
        return id;
    }

    /** Like {@link #parse}, but null for text that is not a valid id (or null). */
    public static Identifier tryParse(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? DEFAULT_NAMESPACE : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        if (namespace.isEmpty()) namespace = DEFAULT_NAMESPACE;
        if (!isValidNamespace(namespace) || !isValidPath(path)) return null;
        return new Identifier(namespace, path);
    }

    public static boolean isValidNamespace(String namespace) {
        if (namespace == null || namespace.isEmpty()) return false;
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.')) return false;
        }
        return true;
    }

    public static boolean isValidPath(String path) {
        if (path == null || path.isEmpty()) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/')) {
                return false;
            }
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    /** This namespace with another path. */
    public Identifier withPath(String newPath) {
        return fromNamespaceAndPath(namespace, newPath);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    /** {@code namespace:path}. */
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
