// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.item.component;

/** Whether a stack shows a tooltip at all. */
public record TooltipDisplay(boolean hideTooltip) {
}
