// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderTarget: a colour and depth attachment pair.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class RenderTarget {
    public final boolean useDepth = true;
    private final GpuTextureView color;
    private final GpuTextureView depth;

    public RenderTarget(String label, int width, int height) {
        this.color = new GpuTextureView(new GpuTexture(label + " color", GpuFormat.RGBA8_UNORM, width, height, 1));
        // The depth attachment gets a colour format here; Blaze3D creates it with a depth format.
        this.depth = new GpuTextureView(new GpuTexture(label + " depth", GpuFormat.RGBA8_UNORM, width, height, 1));
    }

    public GpuTextureView getColorTextureView() {
        return color;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
