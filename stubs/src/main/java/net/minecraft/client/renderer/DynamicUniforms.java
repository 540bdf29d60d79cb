// Stand-in for Minecraft's net.minecraft.client.renderer.DynamicUniforms: per-frame transform uniforms.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

public final class DynamicUniforms {
    private final GpuBuffer buffer = new GpuBuffer("dynamic transforms", 64);

    public GpuBufferSlice writeTransform(Matrix4f modelView) {
        // This stub ignores the matrix and writes nothing, whereas the game uploads the transform.
        return buffer.slice();
    }
}
