// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRendererType: the key routing submits to a feature renderer.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

public record FeatureRendererType<T extends SubmitNode>(String name) {
    public static <T extends SubmitNode> FeatureRendererType<T> create(String name) {
        return new FeatureRendererType<>(name);
    }
}
