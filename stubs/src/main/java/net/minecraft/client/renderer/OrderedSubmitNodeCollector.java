// Stand-in for Minecraft's net.minecraft.client.renderer.OrderedSubmitNodeCollector: what a renderer may submit in a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhases;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer);

    void submitCustom(SubmitRenderPhases phase, SubmitNode node);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int outlineColor);

    /** Writes the vertices of one submit when the frame is drawn. */
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
