// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names a model layer: a model and one of its variants. */
public record ModelLayerLocation(Identifier model, String layer) {
}
