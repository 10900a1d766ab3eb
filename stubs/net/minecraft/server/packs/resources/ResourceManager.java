// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.server.packs.resources;

/** The loaded resource packs (the stand-in's assets come from the classpath). */
public class ResourceManager {
}
