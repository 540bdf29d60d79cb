// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexConsumer: counts the vertices written and keeps the lowest alpha seen.
package com.mojang.blaze3d.vertex;

public final class VertexConsumer {
    private int vertices;
    private int minAlpha = 255;

    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float nx, float ny, float nz) {
        vertices++;
        minAlpha = Math.min(minAlpha, color >>> 24);
    }

    public int vertices() {
        return vertices;
    }

    public int minAlpha() {
        return minAlpha;
    }
}
