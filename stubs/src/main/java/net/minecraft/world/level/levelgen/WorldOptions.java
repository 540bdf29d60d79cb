// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions: the world's generation options.
package net.minecraft.world.level.levelgen;

/**
 * Lacks Minecraft's bonus-chest option and keeps only seed and structures.
 */
public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;

    public WorldOptions(long seed, boolean generateStructures) {
        this.seed = seed;
        this.generateStructures = generateStructures;
    }

    public long seed() {
        return seed;
    }

    public boolean generateStructures() {
        return generateStructures;
    }
}
