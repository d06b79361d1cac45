// Stand-in for the Paper server's API: a player's 36 slots (0 to 8 the hotbar), the held slot and the off hand.
// Every item that the plug-in hands out stacks to one, so an item fills a slot of its own.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory {
    private final Player owner;
    private final ItemStack[] slots = new ItemStack[36];
    private ItemStack offHand;
    private int heldSlot;

    public PlayerInventory(Player owner) {
        this.owner = owner;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public ItemStack getItemInMainHand() {
        return slots[heldSlot] != null ? slots[heldSlot] : new ItemStack(Material.AIR);
    }

    public ItemStack getItemInOffHand() {
        return offHand != null ? offHand : new ItemStack(Material.AIR);
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
        owner.print("holds slot " + slot + ": " + getItemInMainHand());
    }

    /** Swaps the item in a slot with the off hand's. */
    public void swapWithOffHand(int slot) {
        ItemStack item = slots[slot];
        slots[slot] = offHand;
        offHand = item;
        owner.print("off hand: " + getItemInOffHand());
    }

    /** Puts each item in the first empty slot and returns, by argument index, those that did not fit. */
    public Map<Integer, ItemStack> addItem(ItemStack... items) {
        Map<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int slot = firstEmpty();
            if (slot < 0) {
                leftover.put(i, items[i]);
                continue;
            }
            slots[slot] = items[i];
            owner.print("receives " + items[i] + " in slot " + slot);
        }
        return leftover;
    }

    /** Removes each of these stacks from the slot or the off hand that holds it. */
    public void removeItem(ItemStack... items) {
        for (ItemStack item : items) {
            if (offHand == item) {
                offHand = null;
            }
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot] == item) {
                    slots[slot] = null;
                }
            }
            owner.print("loses " + item);
        }
    }

    private int firstEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) {
                return slot;
            }
        }
        return -1;
    }
}
