// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: the open menu of a player.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** The host has no client menu to update: slots are read straight from the inventory. */
    public void broadcastChanges() {
    }
}
