// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * These items carry no food or stack limits, unlike the game's beef, eggs, cake and written books.
 */
public final class Items {
    public static final Item BEEF = item("beef");
    public static final Item PORKCHOP = item("porkchop");
    public static final Item MUTTON = item("mutton");
    public static final Item CHICKEN = item("chicken");
    public static final Item RABBIT = item("rabbit");
    public static final Item CAKE = item("cake");
    public static final Item WHEAT = item("wheat");
    public static final Item EGG = item("egg");
    public static final Item WRITTEN_BOOK = item("written_book");
    public static final Item FILLED_MAP = register("filled_map", new MapItem(properties("filled_map")));

    private Items() {
    }

    private static Item item(String name) {
        return register(name, new Item(properties(name)));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }

    private static Item.Properties properties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }
}
