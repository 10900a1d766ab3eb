// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer;

/** Player skins for heads worn by mobs (none in the stand-in). */
public class PlayerSkinRenderCache {
}
