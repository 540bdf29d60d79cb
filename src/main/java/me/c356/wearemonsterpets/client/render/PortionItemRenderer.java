package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Draws the food portion GLB as a special item model. */
public final class PortionItemRenderer implements NoDataSpecialModelRenderer {
    /** Scale of the model inside the item's unit cube. */
    private static final float SCALE = 1.9f;

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                       int overlayCoords, boolean hasFoil, int outlineColor) {
        // Null until a GLB reload has loaded "food_portion". Nothing is drawn until then.
        ClientGlbModel model = GlbModelCache.INSTANCE.get("food_portion");
        if (model == null) {
            return;
        }
        // Always emitted on the CPU path, in the rest pose.
        GlbSubmit.submitCpu(collector, poseStack, model, model.restPose(),
            local(), null, lightCoords, 1.0f, GlbFx.NONE, 0.0f);
    }

    /** Shared with {@link #getExtents} so the bounds match the geometry. */
    static Matrix4f local() {
        // JOML post-multiplies, so the last translate reaches vertices first: p maps to 0.5 + 1.9
        // * (p + offset). The model origin lands at (0.405, 0.367, 0.5).
        return new Matrix4f()
            .translate(0.5f, 0.5f, 0.5f)
            .scale(SCALE)
            // Offset applied after scaling, in model units.
            .translate(-0.05f, -0.07f, 0.0f);
    }

    public void getExtents(Consumer<Vector3fc> output) {
        // Corners of the model's bounding box in model space.
        Matrix4f m = local();
        // Bit 0 picks x, bit 1 picks y and bit 2 picks z. So i from 0 to 7 covers all eight
        // corners of 0..0.1 by 0..0.14 by -0.2..0.2.
        for (int i = 0; i < 8; i++) {
            output.accept(m.transformPosition(new Vector3f(
                (i & 1) == 0 ? 0.0f : 0.1f,
                (i & 2) == 0 ? 0.0f : 0.14f,
                (i & 4) == 0 ? -0.2f : 0.2f)));
        }
    }

    public record Unbaked() implements NoDataSpecialModelRenderer.Unbaked {
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public PortionItemRenderer bake(SpecialModelRenderer.BakingContext context) {
            return new PortionItemRenderer();
        }
    }
}
