// Stand-in for Minecraft's net.minecraft.tags.BiomeTags: biome tags (the flat world's plains carry none of them).
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> IS_OCEAN = tag("is_ocean");
    public static final TagKey<Biome> IS_DEEP_OCEAN = tag("is_deep_ocean");
    public static final TagKey<Biome> IS_RIVER = tag("is_river");
    public static final TagKey<Biome> IS_BEACH = tag("is_beach");
    public static final TagKey<Biome> IS_MOUNTAIN = tag("is_mountain");

    private BiomeTags() {
    }

    private static TagKey<Biome> tag(String name) {
        // Holds no biomes here; Minecraft's vanilla tags list the matching biomes.
        return TagKey.of(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome")),
                Identifier.withDefaultNamespace(name));
    }
}
