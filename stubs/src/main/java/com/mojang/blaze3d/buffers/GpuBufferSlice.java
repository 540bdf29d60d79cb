// Stand-in for Blaze3D's com.mojang.blaze3d.buffers.GpuBufferSlice: a range of a device buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
