// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: a texture made from a CPU image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    public DynamicTexture(Supplier<String> label, NativeImage image) {
        GpuDevice device = RenderSystem.getDevice();
        this.texture = device.createTexture(label.get(), 5, GpuFormat.RGBA8_UNORM, image.getWidth(), image.getHeight(),
            1, 1);
        this.textureView = device.createTextureView(texture);
        this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        // The image is uploaded once and not kept, unlike the game's texture, which keeps its
        // pixels for later uploads.
        device.createCommandEncoder().writeToTexture(texture, image, 0, 0, 0, 0);
    }
}
