package me.c356.wearemonsterpets.mixin;

import me.c356.wearemonsterpets.story.FoodLoss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Crops, stems and berry bushes skip their random tick (and so don't grow) wherever
 * FoodLoss reports that growth has stopped. StemBlock and SweetBerryBushBlock are
 * separate randomTick owners from CropBlock.
 */
@Mixin({CropBlock.class, StemBlock.class, SweetBerryBushBlock.class})
abstract class CropGrowthMixin {
    // Cancelling at HEAD skips the whole vanilla randomTick for this call, so no growth stage or
    // berry age advances while growth is stopped.
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void wearemonsterpets$noGrowthInStoryZone(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
            CallbackInfo ci) {
        // Decided per level and position on each random tick, so only blocks inside the stopped
        // area are held back.
        if (FoodLoss.growthStopped(level, pos)) {
            ci.cancel();
        }
    }
}
