// Stand-in for Blaze3D's com.mojang.blaze3d.systems.GpuDevice: a device that records what it is given and draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

public final class GpuDevice {
    private int draws;
    private long indices;
    private final Set<String> drawn = new LinkedHashSet<>();

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int layers,
                                    int mipLevels) {
        return new GpuTexture(label, format, width, height, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label.get(), data.remaining());
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    void recordDraw(String vertexLabel, int indexCount) {
        drawn.add(vertexLabel);
        draws++;
        indices += indexCount;
    }

    /** Host: "gpu draws=N indices=M of [vertex buffer labels]" for the draws since the last call, or null if none. */
    public String takeDraws() {
        if (draws == 0) {
            return null;
        }
        String s = "gpu draws=" + draws + " indices=" + indices + " of " + drawn;
        drawn.clear();
        draws = 0;
        indices = 0;
        return s;
    }
}
