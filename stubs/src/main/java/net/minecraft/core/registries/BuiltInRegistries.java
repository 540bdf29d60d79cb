// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the game's registries.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);
    /**
     * Only these five registries exist in this stub, unlike vanilla, so byKey throws for any other
     * registry key.
     */
    private static final List<Registry<?>> ALL = List.of(BLOCK, ITEM, ENTITY_TYPE, SOUND_EVENT, DATA_COMPONENT_TYPE);

    private BuiltInRegistries() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<? extends T>> key) {
        for (Registry<?> r : ALL) {
            if (r.key().equals(key)) return (Registry<T>) r;
        }
        throw new IllegalStateException("Missing registry " + key);
    }

    /** Host hook: called once the mod initializers have run. */
    public static void freeze() {
        ALL.forEach(Registry::freeze);
    }
}
