// Stand-in for Minecraft's net.minecraft.client.renderer.BindGroupLayouts: the shared sampler bind groups.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout SAMPLER0_SAMPLER2 = BindGroupLayout.builder().build();
    public static final BindGroupLayout DISSOLVE_MASK_SAMPLER = BindGroupLayout.builder().build();

    private BindGroupLayouts() {
    }
}
