// Stand-in for Minecraft's net.minecraft.util.RandomSource: a seeded random source.
package net.minecraft.util;

import java.util.Random;

/**
 * Minecraft declares an interface; this stub, a final class.
 */
public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource create(long seed) {
        return new RandomSource(new Random(seed));
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public float nextFloat() {
        return random.nextFloat();
    }

}
