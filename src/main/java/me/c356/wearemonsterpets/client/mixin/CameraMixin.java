/*
 * Runs at the end of each camera alignment and shifts the camera up and sideways by the client
 * shake and chew offsets, reusing the camera's own move step.
 */
package me.c356.wearemonsterpets.client.mixin;

import me.c356.wearemonsterpets.client.fx.ClientEffects;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the client shake and chew offsets to the render camera.
 */
@Mixin(Camera.class)
abstract class CameraMixin {

    /** The vanilla camera offset step. */
    @Shadow
    protected abstract void move(float forward, float up, float right);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void wearemonsterpets$shake(float partialTicks, CallbackInfo ci) {
        float upDown = ClientEffects.shakeOffset(0.3f) + ClientEffects.chewOffset();
        float leftRight = ClientEffects.shakeOffset(1.7f);
        if (upDown != 0f || leftRight != 0f) {
            // Forward stays zero, so only height and sideways position change; when both offsets
            // are zero the move is skipped.
            move(0f, upDown, leftRight);
        }
    }
}
