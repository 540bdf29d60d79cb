// Stand-in for Minecraft's net.minecraft.client.renderer.entity.HumanoidMobRenderer: extraction of a humanoid's pose flags.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;

public final class HumanoidMobRenderer {
    private HumanoidMobRenderer() {
    }

    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTicks,
                                                  ItemModelResolver itemModelResolver) {
        // This stub sets only the passenger flag, whereas the game also extracts arm poses, held
        // items and other pose fields.
        state.isPassenger = entity.getVehicle() != null;
    }
}
