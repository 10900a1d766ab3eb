// Stand-in for Fabric Loader (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.api;

/** The mod's "client" entrypoint: the loader calls it once on the client, after the main entrypoints. */
public interface ClientModInitializer { void onInitializeClient(); }
