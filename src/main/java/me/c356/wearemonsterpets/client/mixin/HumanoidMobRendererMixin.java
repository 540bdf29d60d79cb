package me.c356.wearemonsterpets.client.mixin;

import me.c356.wearemonsterpets.carry.CarrySeatEntity;

import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While riding a carry-seat, pretend the entity is NOT a passenger so the
 * humanoid model skips the sit pose — it stands on the palm instead.
 */
@Mixin(HumanoidMobRenderer.class)
abstract class HumanoidMobRendererMixin {

    /**
     * Runs at TAIL, so it overrides the isPassenger value that the vanilla extraction has just
     * set.
     */
    @Inject(method = "extractHumanoidRenderState", at = @At("TAIL"))
    private static void wearemonsterpets$standOnPalm(LivingEntity entity,
                                                     HumanoidRenderState state,
                                                     float partialTicks,
                                                     ItemModelResolver itemModelResolver,
                                                     CallbackInfo ci) {
        // Only carry-seat vehicles are affected; riders of any other vehicle keep the vanilla sit
        // pose.
        if (entity.getVehicle() instanceof CarrySeatEntity) {
            state.isPassenger = false;
        }
    }
}
