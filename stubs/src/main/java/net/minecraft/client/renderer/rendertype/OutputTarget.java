// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.OutputTarget: the render target a pass draws into.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

public enum OutputTarget {
    MAIN_TARGET;

    private final RenderTarget target = new RenderTarget("main", 854, 480);

    public RenderTarget getRenderTarget() {
        return target;
    }
}
