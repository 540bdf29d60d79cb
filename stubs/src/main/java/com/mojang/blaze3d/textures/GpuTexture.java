// Stand-in for Blaze3D's com.mojang.blaze3d.textures.GpuTexture: a device texture, holding only what it was created with.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public record GpuTexture(String label, GpuFormat format, int width, int height, int mipLevels) {
}
