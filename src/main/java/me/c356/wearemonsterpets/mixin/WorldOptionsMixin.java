/*
 * Structure generation is switched off by making generateStructures return false whenever the
 * config's disableWorldStructures flag is set. The flag is read on every call, and when it is
 * clear the original method runs unchanged.
 */
package me.c356.wearemonsterpets.mixin;

import me.c356.wearemonsterpets.config.MonsterPetsConfig;

import net.minecraft.world.level.levelgen.WorldOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Worlds skip vanilla structures entirely when the config flag disableWorldStructures
 * is set.
 */
@Mixin(WorldOptions.class)
abstract class WorldOptionsMixin {
    @Inject(method = "generateStructures", at = @At("HEAD"), cancellable = true)
    private void wearemonsterpets$noWorldStructures(CallbackInfoReturnable<Boolean> cir) {
        if (MonsterPetsConfig.get().disableWorldStructures) {
            cir.setReturnValue(false);
        }
    }
}
