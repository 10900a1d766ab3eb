// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;

/** Adds a mod's key mappings to the game's Controls list. */
public final class KeyMappingHelper {
    private static final Set<String> ADDED = new HashSet<>();

    private KeyMappingHelper() {}

    /** @throws IllegalArgumentException if a mapping of that name was added already */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (!ADDED.add(mapping.getName())) throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        return mapping;
    }
}
