// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.item;

/** How detailed tooltips are: normal, or advanced (F3+H). */
public interface TooltipFlag {
}
