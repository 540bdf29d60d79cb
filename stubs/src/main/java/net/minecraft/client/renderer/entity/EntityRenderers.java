// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderers: renderer providers by entity type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?, ?>> RENDERERS = new HashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Host: extracts and submits every entity whose type has a renderer, placed relative to the camera. */
    public static void submitAll(Iterable<? extends Entity> entities, PoseStack poseStack,
                                 SubmitNodeCollector collector, CameraRenderState camera, float partialTicks) {
        // This stub makes no frustum or distance check: every entity whose type has a provider is
        // submitted.
        for (Entity entity : entities) {
            EntityRendererProvider<?> provider = PROVIDERS.get(entity.getType());
            if (provider != null) {
                // This stub builds each renderer when the first entity of its type appears and
                // keeps it, whereas the game builds all renderers when resources reload.
                EntityRenderer<?, ?> renderer = RENDERERS.computeIfAbsent(entity.getType(),
                    t -> provider.create(new EntityRendererProvider.Context()));
                submit(renderer, entity, poseStack, collector, camera, partialTicks);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity, S extends EntityRenderState> void submit(
            EntityRenderer<T, S> renderer, Entity entity, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, float partialTicks) {
        S state = renderer.createRenderState();
        renderer.extractRenderState((T) entity, state, partialTicks);
        poseStack.pushPose();
        poseStack.translate((float) (entity.getX() - camera.pos.x), (float) (entity.getY() - camera.pos.y),
            (float) (entity.getZ() - camera.pos.z));
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
