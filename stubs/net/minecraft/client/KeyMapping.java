// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named key binding; each press waits as a click until {@link #consumeClick()} takes it. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
        this.name = name;
        this.type = type;
        this.defaultKey = defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    public String getName() { return name; }

    /** One press of the bound key. */
    public void click() { clickCount++; }

    /** Takes one waiting press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The mapping of that name (as in the Controls list), or null. */
    public static KeyMapping get(String name) { return ALL.get(name); }

    public static Collection<KeyMapping> all() { return Collections.unmodifiableCollection(ALL.values()); }

    @Override
    public String toString() { return name + " (" + type + " " + defaultKey + ", " + category + ")"; }

    /** The section of the Controls list. */
    public enum Category { MOVEMENT, GAMEPLAY, MISC }
}
