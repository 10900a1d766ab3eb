// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.item;

/** Something that stands for an item: an item itself, or a block (its block item). */
public interface ItemLike {
    Item asItem();
}
