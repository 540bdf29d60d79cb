// Stand-in for Blaze3D's com.mojang.blaze3d.textures.GpuSampler: sampler settings.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean repeat, boolean mipmaps) {
}
