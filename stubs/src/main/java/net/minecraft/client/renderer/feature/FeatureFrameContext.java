// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureFrameContext: what a feature renderer may use in a frame.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.texture.TextureManager;

public record FeatureFrameContext(TextureManager textureManager, GpuTextureView lightmap) {
}
