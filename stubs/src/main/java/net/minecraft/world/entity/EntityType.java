// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity kind with its factory and size.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER =
            new EntityType<>(null, new EntityDimensions(0.6F, 1.8F, 1.62F));
    public static final EntityType<ItemFrame> ITEM_FRAME =
            new EntityType<>(null, new EntityDimensions(0.5F, 0.5F, 0.0F));
    public static final EntityType<Animal> COW = animal(0.9F, 1.4F);
    public static final EntityType<Animal> PIG = animal(0.9F, 0.9F);
    public static final EntityType<Animal> SHEEP = animal(0.9F, 1.3F);
    public static final EntityType<Animal> CHICKEN = animal(0.4F, 0.7F);
    public static final EntityType<Monster> ZOMBIE = new EntityType<>((type, level) -> new Monster(type, level) { },
            new EntityDimensions(0.6F, 1.95F, 1.74F));
    public static final EntityType<AbstractFish> COD = new EntityType<>(
            (type, level) -> new AbstractFish(type, level) { }, new EntityDimensions(0.5F, 0.3F, 0.2F));

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /** A farm animal kind: the host's animals are plain Animals of that size. */
    private static EntityType<Animal> animal(float width, float height) {
        return new EntityType<>((type, level) -> new Animal(type, level) { },
                new EntityDimensions(width, height, height * 0.85F));
    }

    /** A new entity of this kind in {@code level}, not yet added to it. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F, 1.8F * 0.85F);

        /** The category only steers natural spawning, which the host leaves to the level. */
        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> noLootTable() {
            return this;
        }

        public Builder<T> sized(float width, float height) {
            dimensions = new EntityDimensions(width, height, height * 0.85F);
            return this;
        }

        /** Tracking range and update interval only matter to a networked client; the host keeps neither. */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, dimensions);
        }
    }
}
