// Stand-in for Blaze3D's com.mojang.blaze3d.GpuFormat: texel and vertex attribute formats with their byte size.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM(4), RGBA8_SNORM(4), RGBA8_UINT(4), RGBA16_UNORM(8), RG32_FLOAT(8), RGB32_FLOAT(12);

    private final int size;

    GpuFormat(int size) {
        this.size = size;
    }

    public int size() {
        return size;
    }
}
