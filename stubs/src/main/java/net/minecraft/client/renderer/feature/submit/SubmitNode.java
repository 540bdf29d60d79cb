// Stand-in for Minecraft's net.minecraft.client.renderer.feature.submit.SubmitNode: one submit, routed by its feature type.
package net.minecraft.client.renderer.feature.submit;

import net.minecraft.client.renderer.feature.FeatureRendererType;

public interface SubmitNode {
    FeatureRendererType<?> featureType();
}
