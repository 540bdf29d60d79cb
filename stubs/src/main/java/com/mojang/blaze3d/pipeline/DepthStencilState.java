// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.DepthStencilState: depth test settings.
package com.mojang.blaze3d.pipeline;

public final class DepthStencilState {
    public static final DepthStencilState DEFAULT = new DepthStencilState();

    private DepthStencilState() {
    }
}
