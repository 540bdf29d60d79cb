/*
 * Natural animal spawning is held back while FoodLoss.spawningBlocked() is true. Chunk-generation
 * spawns are cancelled outright, and the category list the spawner works from loses CREATURE and
 * WATER_AMBIENT. Both hooks ask FoodLoss on every call, so spawning resumes as soon as it reports
 * false.
 */
package me.c356.wearemonsterpets.mixin;

import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.story.FoodLoss;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While FoodLoss blocks spawning, no mobs appear in newly-generated chunks, and the
 * CREATURE and WATER_AMBIENT categories are dropped from natural spawning. Other
 * categories, monsters included, keep spawning as usual.
 */
@Mixin(NaturalSpawner.class)
abstract class NaturalSpawnerMixin {
    /**
     * Cancelling at HEAD skips the whole method, so a chunk generated while spawning is blocked
     * gets no initial mobs of any category.
     */
    @Inject(method = "spawnMobsForChunkGeneration", at = @At("HEAD"), cancellable = true)
    private static void wearemonsterpets$noAnimalsInNewChunks(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos pos,
            RandomSource random, CallbackInfo ci) {
        if (FoodLoss.spawningBlocked()) {
            ci.cancel();
        }
    }

    @Inject(method = "getFilteredSpawningCategories", at = @At("RETURN"), cancellable = true)
    private static void wearemonsterpets$noFoodCategories(NaturalSpawner.SpawnState state, boolean spawnFriendlies,
            boolean spawnEnemies, CallbackInfoReturnable<List<MobCategory>> cir) {
        if (FoodLoss.spawningBlocked()) {
            // Copying into a new ArrayList lets the result be edited without touching the list the
            // method built; remove drops the first match and does nothing if a category is absent.
            List<MobCategory> out = new ArrayList<>(cir.getReturnValue());
            out.remove(MobCategory.CREATURE);
            out.remove(MobCategory.WATER_AMBIENT);
            cir.setReturnValue(out);
        }
    }
}
