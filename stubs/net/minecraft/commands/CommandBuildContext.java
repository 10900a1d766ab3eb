// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.commands;

/** Handed to command registration; BradaTix only passes it through, so it holds nothing. */
public class CommandBuildContext {
}
