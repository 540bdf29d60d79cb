// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind with default components and a stack limit.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;

/**
 * Eating checks only the food level and always uses up an item, ignoring creative players as the
 * game does not.
 */
public class Item {
    private final ResourceKey<Item> id;
    private final Map<DataComponentType<?>, Object> components;
    private final int maxStackSize;

    public Item(Properties properties) {
        this.id = properties.id;
        this.components = Map.copyOf(properties.components);
        this.maxStackSize = properties.maxStackSize;
    }

    /** Default component value of this item, or null. */
    Object defaultComponent(DataComponentType<?> type) {
        return components.get(type);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** Food starts being eaten (the host finishes the use at once); anything else does nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        FoodProperties food = player.getItemInHand(hand).get(DataComponents.FOOD);
        if (food == null) return InteractionResult.PASS;
        // The game also lets invulnerable players eat when full.
        if (!food.canAlwaysEat() && player.getFoodData().getFoodLevel() >= FoodData.MAX_FOOD) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** Eating: the stack's food goes to the eater's food data and one item is used up. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player player) {
            player.getFoodData().eat(food.nutrition(), food.saturationModifier());
            // The game keeps the item for creative players.
            stack.shrink(1);
        }
        return stack;
    }

    @Override
    public String toString() {
        return id == null ? "item" : id.identifier().toString();
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties food(FoodProperties food) {
            components.put(DataComponents.FOOD, food);
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
