package me.c356.wearemonsterpets.food;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/** Fabric event hooks for food portions: a player ate a portion, a player
 *  took a portion from a slab. Fired server-side. */
public final class FoodEvents {
    private FoodEvents() {}

    @FunctionalInterface
    public interface PortionEaten {
        /** A server player finished eating a food portion. */
        void onEaten(ServerPlayer player);
    }

    @FunctionalInterface
    public interface PortionTaken {
        /** A player cut one portion from {@code slab} via {@link FoodService#cut}. */
        void onTaken(ServerPlayer player, FoodSlabEntity slab);
    }

    public static final Event<PortionEaten> PORTION_EATEN = EventFactory.createArrayBacked(
            PortionEaten.class,
            listeners -> player -> {
                for (PortionEaten listener : listeners) listener.onEaten(player);
            });

    public static final Event<PortionTaken> PORTION_TAKEN = EventFactory.createArrayBacked(
            PortionTaken.class,
            listeners -> (player, slab) -> {
                for (PortionTaken listener : listeners) listener.onTaken(player, slab);
            });
}
