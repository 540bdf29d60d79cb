// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderer: prepares and executes groups of submits each frame.
package net.minecraft.client.renderer.feature;

import java.util.List;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

public interface FeatureRenderer<T extends SubmitNode> {
    void beginPrepare(FeatureFrameContext context);

    void prepareGroup(FeatureFrameContext context, List<T> submits, boolean strictlyOrdered);

    void executeGroup(FeatureFrameContext context, int groupIndex, List<T> submits, boolean strictlyOrdered);

    void finishExecute(FeatureFrameContext context);

    void close();
}
