// Stand-in for Blaze3D's com.mojang.blaze3d.systems.SamplerCache: hands out sampler settings.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public final class SamplerCache {
    public GpuSampler getRepeat(FilterMode filter, boolean mipmaps) {
        // A new sampler each call, none cached.
        return new GpuSampler(filter, true, mipmaps);
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return new GpuSampler(filter, false, false);
    }
}
