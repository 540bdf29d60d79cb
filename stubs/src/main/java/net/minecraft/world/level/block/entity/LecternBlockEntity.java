// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity: the book on a lectern.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.item.ItemStack;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    public void setBook(ItemStack book) {
        this.book = book;
    }
}
