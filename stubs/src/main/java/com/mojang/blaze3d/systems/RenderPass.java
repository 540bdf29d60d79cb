// Stand-in for Blaze3D's com.mojang.blaze3d.systems.RenderPass: accepts bindings and records each indexed draw (with its vertex buffer's label) on the device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private String vertexLabel;

    RenderPass(GpuDevice device) {
        this.device = device;
    }

    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        vertexLabel = slice.buffer().label();
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
    }

    /**
     * Nothing is drawn; only the vertex label and the index count times the instance count reach
     * the device.
     */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        device.recordDraw(vertexLabel, indexCount * instanceCount);
    }

    @Override
    public void close() {
    }
}
