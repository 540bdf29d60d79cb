// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: natural mob spawning, one plain mob per category.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** Run once for each newly generated chunk: one chunk in ten of the host's plains gets a cow at its middle. */
    public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos pos,
                                                   RandomSource random) {
        if (random.nextFloat() < 0.1F) spawn(level.getLevel(), EntityType.COW, (pos.x() << 4) + 8, (pos.z() << 4) + 8);
    }

    /** Host: a spawn cycle's mobs, one of each category on the ground 32 blocks off in a random direction. */
    public static void spawnAround(ServerLevel level, Entity around, List<MobCategory> categories) {
        for (MobCategory c : categories) {
            double a = level.getRandom().nextFloat() * 2 * Math.PI;
            int x = around.getBlockX() + (int) (32 * Math.cos(a)), z = around.getBlockZ() + (int) (32 * Math.sin(a));
            spawn(level, c == MobCategory.MONSTER ? EntityType.ZOMBIE
                    : c == MobCategory.CREATURE ? EntityType.COW : EntityType.COD, x, z);
        }
    }

    private static void spawn(ServerLevel level, EntityType<?> type, int x, int z) {
        Entity e = type.create(level, EntitySpawnReason.EVENT);
        e.setPos(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
        level.addFreshEntity(e);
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
