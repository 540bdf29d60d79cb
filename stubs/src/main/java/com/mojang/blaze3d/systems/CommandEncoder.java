// Stand-in for Blaze3D's com.mojang.blaze3d.systems.CommandEncoder: opens render passes; uploads are accepted and dropped.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public final class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    /**
     * Does nothing here; Blaze3D copies the image's pixels into the texture.
     */
    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int layer, int x, int y) {
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(device);
    }
}
