// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the vanilla block tags the mod tests, over the host's blocks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = tag("leaves");
    public static final TagKey<Block> LOGS = tag("logs", Blocks.SPRUCE_LOG);
    public static final TagKey<Block> FLOWERS = tag("flowers");
    public static final TagKey<Block> CAVE_VINES = tag("cave_vines");
    public static final TagKey<Block> REPLACEABLE = tag("replaceable", Blocks.AIR, Blocks.DEAD_BUSH);

    private BlockTags() {
    }

    /**
     * Members are fixed in code; Minecraft loads tags from data, with many more blocks.
     */
    private static TagKey<Block> tag(String name, Block... members) {
        return TagKey.of(Registries.BLOCK, Identifier.withDefaultNamespace(name), members);
    }
}
