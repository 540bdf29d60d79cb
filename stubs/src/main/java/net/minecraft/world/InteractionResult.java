// Stand-in for Minecraft's net.minecraft.world.InteractionResult: the outcome of a use or an interaction.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", null);
    public static final InteractionResult SUCCESS_SERVER = new InteractionResult("SUCCESS_SERVER", null);
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME", null);
    public static final InteractionResult FAIL = new InteractionResult("FAIL", null);
    public static final InteractionResult PASS = new InteractionResult("PASS", null);

    private final String name;
    private final ItemStack heldItemTransformedTo;

    private InteractionResult(String name, ItemStack heldItemTransformedTo) {
        this.name = name;
        this.heldItemTransformedTo = heldItemTransformedTo;
    }

    /** The same outcome, with the used stack replaced by {@code stack} in the hand. */
    public InteractionResult heldItemTransformedTo(ItemStack stack) {
        return new InteractionResult(name, stack);
    }

    /** The stack that replaces the used one, or null. */
    public ItemStack heldItemTransformedTo() {
        return heldItemTransformedTo;
    }

    @Override
    public String toString() {
        return name;
    }
}
