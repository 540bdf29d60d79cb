// Stand-in for Minecraft's net.minecraft.client.renderer.DynamicUniformStorage: hands each written uniform block its slice.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

public final class DynamicUniformStorage<T extends DynamicUniformStorage.DynamicUniform> {
    private final GpuBuffer buffer;
    private final int blockSize;
    private int written;

    public DynamicUniformStorage(String label, int blockSize, int initialCapacity) {
        this.buffer = new GpuBuffer(label, (long) blockSize * initialCapacity);
        this.blockSize = blockSize;
    }

    /** The block writes itself into a scratch buffer of the block size; the next slice is returned. */
    public GpuBufferSlice writeUniform(T uniform) {
        uniform.write(ByteBuffer.allocate(blockSize));
        return new GpuBufferSlice(buffer, (long) written++ * blockSize, blockSize);
    }

    public void endFrame() {
        written = 0;
    }

    public void close() {
    }

    /** A uniform block that serialises itself. */
    public interface DynamicUniform {
        void write(ByteBuffer buffer);
    }
}
