// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a named player with inventory, food data and hands.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    private final String name;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private boolean shiftKeyDown;
    private InteractionHand usingHand;

    /** The UUID is the offline one derived from the name, so a player keeps it across restarts. */
    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public Component getName() {
        return Component.literal(name);
    }

    public String getPlainTextName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public void causeFoodExhaustion(float exhaustion) {
        foodData.addExhaustion(exhaustion);
    }

    /** The host has no spectator mode. */
    public boolean isSpectator() {
        return false;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getItem(slot(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(slot(hand), stack);
    }

    private int slot(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND;
    }

    /** Dropped stacks are gone: the host keeps no item entities. */
    public void drop(ItemStack stack, boolean includeThrowerName) {
    }

    public void startUsingItem(InteractionHand hand) {
        usingHand = hand;
    }

    /**
     * Host verb: right-click with the item in {@code hand}, and if that starts a use (eating), finish it at once.
     * The hand then holds what Item.use or Item.finishUsingItem turned the stack into.
     */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        usingHand = null;
        InteractionResult result = stack.getItem().use(level(), this, hand);
        if (result.heldItemTransformedTo() != null) {
            setItemInHand(hand, result.heldItemTransformedTo());
        } else if (usingHand == hand) {
            usingHand = null;
            setItemInHand(hand, stack.getItem().finishUsingItem(stack, level(), this));
        }
        return result;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** A sneaking rider wants off; asked each server tick while riding. */
    protected boolean wantsToStopRiding() {
        return isShiftKeyDown();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isPassenger() && wantsToStopRiding()) {
            stopRiding();
            setShiftKeyDown(false);
        }
    }

    /** Why a player may not sleep; a null message refuses silently. */
    public record BedSleepingProblem(Component message) {
    }
}
