// Stand-in for Fabric Loader (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.api;

/**
 * The mod's common ("main") entrypoint: the loader calls {@link #onInitialize()} once, after the
 * game's own registrations ran and before a world opens.
 */
@FunctionalInterface
public interface ModInitializer {

    void onInitialize();
}
