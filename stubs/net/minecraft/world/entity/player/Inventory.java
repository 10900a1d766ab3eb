// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * A player's items: 36 main slots (0-8 the hotbar, one of them selected) and the off hand
 * (slot {@link #SLOT_OFFHAND}).
 */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    /** Slots counted by {@link #getContainerSize()}: main, four armour (unused) and off hand. */
    private static final int CONTAINER_SIZE = 41;

    public final Player player;
    private final ItemStack[] items = new ItemStack[CONTAINER_SIZE];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    /** The stack in a slot (empty for a slot outside the inventory). */
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < CONTAINER_SIZE ? items[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < CONTAINER_SIZE) {
            items[slot] = stack == null ? ItemStack.EMPTY : stack;
        }
    }

    /** The hotbar slot in the main hand, 0-8. */
    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) {
            throw new IllegalArgumentException("Invalid selected slot " + slot);
        }
        this.selected = slot;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public void setSelectedItem(ItemStack stack) {
        setItem(selected, stack);
    }

    /** The first empty main slot (hotbar first), or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (items[i].isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts as much of {@code stack} as fits into the inventory: first onto stacks of the same item
     * (main hand, off hand, then the main slots), then into empty main slots. What was taken is
     * removed from {@code stack}; true if anything was taken.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        mergeInto(selected, stack);
        mergeInto(SLOT_OFFHAND, stack);
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            mergeInto(i, stack);
        }
        while (!stack.isEmpty()) {
            int slot = getFreeSlot();
            if (slot < 0) {
                break;
            }
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items[slot] = stack.copyWithCount(moved);
            stack.shrink(moved);
        }
        return stack.getCount() < before;
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack there = items[slot];
        if (stack.isEmpty() || there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack)) {
            return;
        }
        int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
        if (moved > 0) {
            there.grow(moved);
            stack.shrink(moved);
        }
    }
}
