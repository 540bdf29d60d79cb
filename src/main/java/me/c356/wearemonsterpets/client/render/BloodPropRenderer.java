/*
 * Draws a blood prop's GLB model in its rest pose. Extraction copies the asset name and yaw from
 * the entity into the render state. Submission looks the model up in the shared cache and submits
 * it turned by that yaw.
 */
package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.c356.wearemonsterpets.story.BloodPropEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;

/**
 * Renders a BloodPropEntity's GLB asset in its rest pose, rotated by the
 * entity's yaw.
 */
public final class BloodPropRenderer
        extends EntityRenderer<BloodPropEntity, BloodPropRenderer.State> {

    public static final class State extends EntityRenderState {
        String asset;
        float yaw;
    }

    public BloodPropRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BloodPropEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.asset = entity.prop().asset();
        state.yaw = entity.getYRot();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        ClientGlbModel model = GlbModelCache.INSTANCE.get(state.asset);
        // A missing model skips only the prop for this frame; the base submit above has already
        // run.
        if (model == null) {
            return;
        }
        // The yaw is negated before conversion, so the model turns against the raw angle: a yaw of
        // 90 becomes a rotation of -π/2 about Y.
        Matrix4f local = new Matrix4f().rotateY((float) Math.toRadians(-state.yaw));
        GlbSubmit.submit(collector, poseStack, model, model.restPose(), local, state.lightCoords, 1.0f);
    }
}
