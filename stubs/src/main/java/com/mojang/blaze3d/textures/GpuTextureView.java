// Stand-in for Blaze3D's com.mojang.blaze3d.textures.GpuTextureView: a view of a device texture.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) {
}
