/*
 * Draws a food slab by fetching the cached model for its remaining amount, capped at 8, and
 * submitting it in rest pose turned by the entity's yaw. extractRenderState copies amount and yaw
 * into State; submit reads only State and skips drawing when nothing remains or the cache returns
 * no model.
 */
package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.c356.wearemonsterpets.assets.AssetIds;
import me.c356.wearemonsterpets.food.FoodSlabEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;

/** Draws a food slab with the model matching its remaining amount (capped at 8). */
public final class FoodSlabRenderer extends EntityRenderer<FoodSlabEntity, FoodSlabRenderer.State> {

    public FoodSlabRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(FoodSlabEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // submit sees only this State, so the values are copied here.
        state.remaining = entity.remaining();
        state.meshYaw = entity.getYRot();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        if (state.remaining < 1) return;
        // Larger amounts reuse the 8 model: remaining 12 selects slab(8), remaining 3 selects
        // slab(3).
        ClientGlbModel model = GlbModelCache.INSTANCE.get(AssetIds.slab(Math.min(8, state.remaining)));
        if (model == null) return;
        // turn the mesh to the entity's yaw
        Matrix4f local = new Matrix4f().rotateY((float) Math.toRadians(-state.meshYaw));
        GlbSubmit.submit(collector, poseStack, model, model.restPose(), local, state.lightCoords, 1f);
    }

    public static final class State extends EntityRenderState {
        int remaining;
        float meshYaw;
    }
}
