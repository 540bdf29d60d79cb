// Stand-in for Fabric API's net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags: the c: block tags used.
package net.fabricmc.fabric.api.tag.convention.v2;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ConventionalBlockTags {
    /**
     * Tag members are fixed here in code, and the glass panes tag has none; in the game, tag
     * contents come from data packs.
     */
    public static final TagKey<Block> GLASS_BLOCKS = tag("glass_blocks", Blocks.GLASS);
    public static final TagKey<Block> GLASS_PANES = tag("glass_panes");

    private ConventionalBlockTags() {
    }

    private static TagKey<Block> tag(String path, Block... members) {
        return TagKey.of(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", path), members);
    }
}
