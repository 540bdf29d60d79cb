/*
 * Players held on a carry seat stay mounted because wantsToStopRiding is forced to report false
 * whenever PlayerCarryController says they are on a seat; otherwise the vanilla answer stands.
 */
package me.c356.wearemonsterpets.mixin;

import me.c356.wearemonsterpets.carry.PlayerCarryController;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player on a carry seat doesn't dismount on their own. */
@Mixin(Player.class)
abstract class PlayerMixin {
    @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
    private void wearemonsterpets$keepCarried(CallbackInfoReturnable<Boolean> cir) {
        // The double cast is needed because the mixin class isn't a Player at compile time.
        if (PlayerCarryController.isOnSeat((Player) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
