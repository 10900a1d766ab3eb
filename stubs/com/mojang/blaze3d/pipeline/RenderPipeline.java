// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

/** A named way of drawing; the stand-in only records which one a draw used. */
public record RenderPipeline(Identifier location) {
}
