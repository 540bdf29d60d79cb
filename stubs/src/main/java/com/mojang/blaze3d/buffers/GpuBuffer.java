// Stand-in for Blaze3D's com.mojang.blaze3d.buffers.GpuBuffer: a device buffer, holding only its label and size.
package com.mojang.blaze3d.buffers;

public record GpuBuffer(String label, long size) {
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    /** Nothing to free: the host keeps no buffer contents. */
    public void close() {
    }
}
