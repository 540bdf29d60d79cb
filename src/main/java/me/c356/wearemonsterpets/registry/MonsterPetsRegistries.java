/*
 * Registers the mod's data component types, two items, the veil block and three entity types into
 * Minecraft's built-in registries, all as static field initializers. Nothing is registered until
 * the class loads, which `init()` triggers. The initializers run top to bottom, so each
 * `ResourceKey` field must stay above the entry that uses it. Every item, block and entity builder
 * gets the same key it is registered under, so its id matches its registry name.
 */
package me.c356.wearemonsterpets.registry;

import com.mojang.serialization.Codec;

import java.util.UUID;

import me.c356.wearemonsterpets.carry.CarrySeatEntity;
import me.c356.wearemonsterpets.food.FoodPortionItem;
import me.c356.wearemonsterpets.food.FoodSlabEntity;
import me.c356.wearemonsterpets.story.BloodPropEntity;
import me.c356.wearemonsterpets.story.MapFragmentItem;
import me.c356.wearemonsterpets.story.VeilBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

/**
 * Common registry entries: data components, items, the invisible {@code wearemonsterpets:veil} blocker, and the
 * mod's entity types.
 *
 * <p>The veil renders no particles and does not occlude, suffocate, block view or conduct redstone.
 */
public final class MonsterPetsRegistries {

    /**
     * Persistent, network-synchronized UUID naming the source an item stack came from.
     */
    public static final DataComponentType<UUID> PORTION_SOURCE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            id("portion_source"),
            DataComponentType.<UUID>builder()
                    .persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC)
                    .build()
    );

    /**
     * Map-fragment index (1–4).
     */
    public static final DataComponentType<Integer> MAP_FRAGMENT = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            id("map_fragment"),
            DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(1, 4))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build()
    );

    /**
     * Private because the class only holds static registry entries and is never instantiated.
     */
    private MonsterPetsRegistries() {
    }

    /**
     * Builds an identifier in the mod's namespace, for example `id("veil")` gives
     * `wearemonsterpets:veil`. As a static method it can be called from the field initializers
     * above it while the class loads.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wearemonsterpets", path);
    }

    /**
     * The path is `raw_meat_portion`, not the field name. This one key is passed to both `setId`
     * and `Registry.register`, which keeps the item's id and its registry entry the same.
     */
    public static final ResourceKey<Item> FOOD_PORTION_KEY = ResourceKey.create(Registries.ITEM, id("raw_meat_portion"));
    /**
     * A raw-meat portion: always edible, stacks to 16, handled by the custom {@link FoodPortionItem}.
     */
    public static final Item FOOD_PORTION = Registry.register(
            BuiltInRegistries.ITEM,
            FOOD_PORTION_KEY,
            new FoodPortionItem(new Item.Properties().setId(FOOD_PORTION_KEY)
                    .food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(4).saturationModifier(0.2f).alwaysEdible().build())
                    .stacksTo(16))
    );

    /**
     * Uses the same path as the `MAP_FRAGMENT` data component. There is no clash, because items
     * and component types live in separate registries.
     */
    public static final ResourceKey<Item> MAP_FRAGMENT_KEY = ResourceKey.create(Registries.ITEM, id("map_fragment"));

    /**
     * The stack size is one, so each fragment stack is a single item that carries its own
     * component values.
     */
    public static final Item MAP_FRAGMENT_ITEM = Registry.register(
            BuiltInRegistries.ITEM,
            MAP_FRAGMENT_KEY,
            new MapFragmentItem(new Item.Properties().setId(MAP_FRAGMENT_KEY).stacksTo(1))
    );

    /**
     * The veil blocker block, see {@link VeilBlock}.
     */
    public static final ResourceKey<Block> VEIL_KEY = ResourceKey.create(Registries.BLOCK, id("veil"));
    /**
     * `PushReaction.BLOCK` stops pistons from moving the veil, and `noLootTable` makes it drop
     * nothing. The four predicates that return `false` mean players standing in or behind it take
     * no suffocation damage, get no darkened view and receive no redstone power through it.
     */
    public static final Block VEIL = Registry.register(
            BuiltInRegistries.BLOCK,
            VEIL_KEY,
            new VeilBlock(BlockBehaviour.Properties.of().setId(VEIL_KEY)
                    // Unbreakable and blast-proof.
                    .strength(-1.0F, 3_600_000F)
                    .noLootTable()
                    .noOcclusion()
                    .noTerrainParticles()
                    .pushReaction(PushReaction.BLOCK)
                    // No mob may spawn on it.
                    .isValidSpawn((state, level, pos, type) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .isRedstoneConductor((state, level, pos) -> false))
    );

    /** The food slab entity (see {@link FoodSlabEntity}). */
    public static final ResourceKey<net.minecraft.world.entity.EntityType<?>> FOOD_SLAB_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("food_slab"));
    /**
     * The slab's hitbox is 0.8 wide and 0.2 tall. It is tracked by clients within 8 chunks. Its
     * position is synced every 20 ticks, which is once a second at 20 ticks per second.
     */
    public static final net.minecraft.world.entity.EntityType<FoodSlabEntity> FOOD_SLAB = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            FOOD_SLAB_KEY,
            net.minecraft.world.entity.EntityType.Builder.of(FoodSlabEntity::new, MobCategory.MISC)
                    .noLootTable()
                    .sized(0.8f, 0.2f)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .build(FOOD_SLAB_KEY)
    );

    /** The blood prop entity (see {@link BloodPropEntity}). */
    public static final ResourceKey<net.minecraft.world.entity.EntityType<?>> BLOOD_PROP_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("blood_prop"));
    /**
     * The hitbox is a flat 0.5 by 0.05. With an update interval of 200 ticks, the server syncs
     * this entity only once every 10 seconds.
     */
    public static final net.minecraft.world.entity.EntityType<BloodPropEntity> BLOOD_PROP = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            BLOOD_PROP_KEY,
            net.minecraft.world.entity.EntityType.Builder.of(BloodPropEntity::new, MobCategory.MISC)
                    .noLootTable()
                    .sized(0.5f, 0.05f)
                    .clientTrackingRange(8)
                    .updateInterval(200)
                    .build(BLOOD_PROP_KEY)
    );

    /**
     * Seat entity used while carrying (see {@link CarrySeatEntity}); updated every tick.
     */
    public static final ResourceKey<net.minecraft.world.entity.EntityType<?>> CARRY_SEAT_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("carry_seat"));
    /**
     * The seat has a small 0.2 cube hitbox. Its tracking range of 10 chunks is the widest of the
     * three entity types, and an interval of 1 syncs its position every tick.
     */
    public static final net.minecraft.world.entity.EntityType<CarrySeatEntity> CARRY_SEAT = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            CARRY_SEAT_KEY,
            net.minecraft.world.entity.EntityType.Builder.of(CarrySeatEntity::new, MobCategory.MISC)
                    .noLootTable()
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(CARRY_SEAT_KEY)
    );

    /**
     * Call this once during mod startup so that all entries exist before they are used. Later
     * calls do nothing more, because a Java class is initialized only once.
     */
    public static void init() {
        // Calling this loads the class, which runs the registrations above.
    }

}
