// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: natural mob spawning (the flat host spawns none).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** Run once for each newly generated chunk; the host's plains list no mobs, so it adds nothing. */
    public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos pos,
                                                   RandomSource random) {
    }

    /** Run each spawn cycle: the categories that may spawn now (friendly ones only when asked for). */
    public static List<MobCategory> getFilteredSpawningCategories(SpawnState state, boolean spawnFriendlies,
                                                                  boolean spawnEnemies) {
        List<MobCategory> out = new ArrayList<>();
        for (MobCategory c : MobCategory.values()) {
            if (c != MobCategory.MISC && (c == MobCategory.MONSTER ? spawnEnemies : spawnFriendlies)) out.add(c);
        }
        return out;
    }

    /** The per-cycle mob counts (the host keeps none). */
    public static final class SpawnState {
    }
}
