package me.c356.wearemonsterpets.client.render;

import me.c356.wearemonsterpets.food.FoodSlabEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/** Whether an offer's slab lies on the ground as a real entity, so the scene draws no carried copy. */
final class SlabVisibility {
    private SlabVisibility() {}

    /** True when the client level holds a food slab spawned by scene {@code instanceId} as slab {@code slabIndex}. */
    static boolean groundSlabPresent(long instanceId, int slabIndex) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof FoodSlabEntity slab && slab.sceneInstanceId() == instanceId
                    && slab.sceneSlabIndex() == slabIndex) return true;
        }
        return false;
    }
}
