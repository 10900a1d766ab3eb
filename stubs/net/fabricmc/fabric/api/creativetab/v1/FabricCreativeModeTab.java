// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

/** Entry point for a mod's own creative tab; register the built tab in {@code CREATIVE_MODE_TAB}. */
public final class FabricCreativeModeTab {

    private FabricCreativeModeTab() {
    }

    /** A builder for a tab (title, icon, display items); not registered until the caller does so. */
    public static CreativeModeTab.Builder builder() {
        return CreativeModeTab.builder();
    }
}
