package me.c356.wearemonsterpets.food;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A cut portion. Behaviourally it is a plain item whose food stats come from
 * the stack (stamped when the portion is cut), with one addition: every
 * completed eat by a server player fires {@link FoodEvents#PORTION_EATEN}.
 */
public final class FoodPortionItem extends Item {
    public FoodPortionItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack itemStack, Level level, LivingEntity entity) {
        boolean server = !level.isClientSide() && entity instanceof ServerPlayer;
        ItemStack result = super.finishUsingItem(itemStack, level, entity);
        if (server) {
            FoodEvents.PORTION_EATEN.invoker().onEaten((ServerPlayer) entity);
        }
        return result;
    }
}
