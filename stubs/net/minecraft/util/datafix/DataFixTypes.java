// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.util.datafix;

/**
 * The kind of saved data, which tells the game how to upgrade old saves. The stand-in has one
 * data version only, so data of every kind is read back as it was written.
 */
public enum DataFixTypes {
    SAVED_DATA_SCHEDULED_EVENTS
}
