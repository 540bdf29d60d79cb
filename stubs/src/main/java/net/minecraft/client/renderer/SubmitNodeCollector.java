// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: records a frame's submits, then draws them into counters.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FeatureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhases;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

public final class SubmitNodeCollector implements OrderedSubmitNodeCollector {
    private final List<Geometry> geometry = new ArrayList<>();
    private final Map<FeatureRendererType<?>, List<SubmitNode>> custom = new LinkedHashMap<>();
    private int movingBlocks;

    private record Geometry(PoseStack.Pose pose, RenderType type, CustomGeometryRenderer renderer) {
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        geometry.add(new Geometry(new PoseStack.Pose(new Matrix4f(poseStack.last().pose())), type, renderer));
    }

    @Override
    public void submitCustom(SubmitRenderPhases phase, SubmitNode node) {
        custom.computeIfAbsent(node.featureType(), t -> new ArrayList<>()).add(node);
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int outlineColor) {
        // This stub only counts the block and ignores its state and outline colour, so no block
        // geometry is drawn, unlike the game.
        movingBlocks++;
    }

    /**
     * Host: draws the frame as the game would, into counters: each geometry callback writes into a counting vertex
     * consumer, each feature renderer prepares and executes its submits as one group. Returns what was drawn, or "".
     */
    public String draw(FeatureFrameContext context) {
        List<String> out = new ArrayList<>();
        if (!geometry.isEmpty()) {
            VertexConsumer buffer = new VertexConsumer();
            for (Geometry g : geometry) {
                g.renderer().render(g.pose(), buffer);
            }
            out.add("geometry=" + geometry.size() + " vertices=" + buffer.vertices()
                + " min_alpha=" + buffer.minAlpha());
        }
        for (Map.Entry<FeatureRendererType<?>, List<SubmitNode>> e : custom.entrySet()) {
            execute(e.getKey(), e.getValue(), context);
            out.add(e.getKey().name() + " submits=" + e.getValue().size());
        }
        String draws = RenderSystem.getDevice().takeDraws();
        if (draws != null) {
            out.add(draws);
        }
        if (movingBlocks > 0) {
            out.add("moving_blocks=" + movingBlocks);
        }
        return String.join(" ", out);
    }

    @SuppressWarnings("unchecked")
    private static <T extends SubmitNode> void execute(FeatureRendererType<T> type, List<SubmitNode> nodes,
                                                       FeatureFrameContext context) {
        FeatureRenderer<T> renderer = FeatureRendererRegistry.renderer(type);
        List<T> submits = (List<T>) nodes;
        renderer.beginPrepare(context);
        renderer.prepareGroup(context, submits, false);
        renderer.executeGroup(context, 0, submits, false);
        renderer.finishExecute(context);
    }
}
