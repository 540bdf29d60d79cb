// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: block settings and overridable behaviour.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The outline; a full cube. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.collision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    /** Called by the host's random ticks for blocks made with {@link Properties#randomTicks()}. */
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public static class Properties {
        boolean collision = true;
        boolean canOcclude = true;
        boolean replaceable;
        boolean randomTicks;

        public static Properties of() {
            return new Properties();
        }

        /**
         * Ignores the key, while Minecraft's Properties keeps it as the block's id.
         */
        public Properties setId(ResourceKey<Block> key) {
            return this;
        }

        /**
         * Ignores both values, unlike Minecraft, which sets destroy time and explosion resistance.
         */
        public Properties strength(float destroyTime, float explosionResistance) {
            return this;
        }

        /**
         * Does nothing here, while in Minecraft the block then drops no loot.
         */
        public Properties noLootTable() {
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        /**
         * Ignored here, unlike Minecraft.
         */
        public Properties noTerrainParticles() {
            return this;
        }

        /**
         * Ignores the reaction, like the predicate setters below, which Minecraft stores and uses.
         */
        public Properties pushReaction(PushReaction reaction) {
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
            return this;
        }

        public Properties isSuffocating(StatePredicate predicate) {
            return this;
        }

        public Properties isViewBlocking(StatePredicate predicate) {
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            return this;
        }

        /** Entities and rays pass through (torches, plants, air). */
        public Properties noCollision() {
            collision = false;
            canOcclude = false;
            return this;
        }

        /** Placing a block here replaces it (air, dead bushes). */
        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties randomTicks() {
            randomTicks = true;
            return this;
        }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }
}
