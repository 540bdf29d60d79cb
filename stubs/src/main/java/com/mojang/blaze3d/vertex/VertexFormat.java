// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexFormat: ordered vertex attributes and their total size.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

public final class VertexFormat {
    private final int vertexSize;

    private VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public static Builder builder(int binding) {
        return new Builder();
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public static final class Builder {
        private int size;

        /**
         * Keeps only the summed size; Blaze3D's format also records each attribute and its offset.
         */
        public Builder addAttribute(String name, GpuFormat format) {
            size += format.size();
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(size);
        }
    }
}
