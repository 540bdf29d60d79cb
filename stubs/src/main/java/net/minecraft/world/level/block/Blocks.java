// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and the flat world use.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/**
 * Registers a fixed set of vanilla blocks in BuiltInRegistries.BLOCK when the class loads, each
 * with default Properties plus at most the collision, occlusion, replaceable and random-tick
 * flags, while Minecraft's Blocks also sets strength and sound and builds slabs, logs, torches and
 * plants from their own classes, which are plain Block here.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().noCollision().replaceable());
    public static final Block STONE = solid("stone");
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block DIRT = solid("dirt");
    public static final Block COARSE_DIRT = solid("coarse_dirt");
    public static final Block COBBLESTONE = solid("cobblestone");
    public static final Block OAK_PLANKS = solid("oak_planks");
    public static final Block SPRUCE_PLANKS = solid("spruce_planks");
    public static final Block DARK_OAK_PLANKS = solid("dark_oak_planks");
    public static final Block SPRUCE_LOG = solid("spruce_log");
    public static final Block SPRUCE_SLAB = register("spruce_slab", Block::new, Properties.of().noOcclusion());
    public static final Block STONE_BRICKS = solid("stone_bricks");
    public static final Block CHISELED_STONE_BRICKS = solid("chiseled_stone_bricks");
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", Block::new, Properties.of().noOcclusion());
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", StairBlock::new,
            Properties.of().noOcclusion());
    public static final Block GLASS = register("glass", Block::new, Properties.of().noOcclusion());
    public static final Block CRAFTING_TABLE = solid("crafting_table");
    public static final Block FURNACE = register("furnace", FurnaceBlock::new, Properties.of());
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().noOcclusion());
    public static final Block LADDER = register("ladder", LadderBlock::new, Properties.of().noOcclusion());
    public static final Block LECTERN = register("lectern", LecternBlock::new, Properties.of().noOcclusion());
    public static final Block STRUCTURE_BLOCK = register("structure_block", StructureBlock::new, Properties.of());
    public static final Block TORCH = register("torch", Block::new, Properties.of().noCollision());
    public static final Block WALL_TORCH = register("wall_torch", WallTorchBlock::new, Properties.of().noCollision());
    public static final Block SPRUCE_SIGN = register("spruce_sign", StandingSignBlock::new, Properties.of().noCollision());
    public static final Block COBWEB = register("cobweb", Block::new, Properties.of().noCollision());
    public static final Block DEAD_BUSH = register("dead_bush", Block::new, Properties.of().noCollision().replaceable());
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", Block::new, Properties.of().noCollision());
    public static final Block RED_MUSHROOM = register("red_mushroom", Block::new, Properties.of().noCollision());
    public static final Block SUGAR_CANE = register("sugar_cane", Block::new, Properties.of().noCollision());
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().noCollision().randomTicks());
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", StemBlock::new,
            Properties.of().noCollision().randomTicks());
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", SweetBerryBushBlock::new,
            Properties.of().noCollision().randomTicks());
    /**
     * Replaces Minecraft's per-colour fields such as RED_BED with one lookup by DyeColor through
     * pick.
     */
    public static final Dyed BED = new Dyed("bed", BedBlock::new);
    public static final Dyed WOOL = new Dyed("wool", Block::new);
    public static final Dyed CONCRETE = new Dyed("concrete", Block::new);

    private Blocks() {
    }

    /** One block per dye colour, e.g. red_bed. */
    public static final class Dyed {
        private final Map<DyeColor, Block> byColor = new EnumMap<>(DyeColor.class);

        Dyed(String suffix, Function<Properties, Block> factory) {
            for (DyeColor c : DyeColor.values()) {
                byColor.put(c, register(c.name().toLowerCase(Locale.ROOT) + "_" + suffix, factory, Properties.of()));
            }
        }

        public Block pick(DyeColor color) {
            return byColor.get(color);
        }
    }

    private static Block solid(String name) {
        return register(name, Block::new, Properties.of());
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
