// Stand-in for Blaze3D's com.mojang.blaze3d.systems.RenderSystem: the one device and its shared render state.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return UNIFORMS;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        // Always the identity here, not the current model-view matrix.
        return new Matrix4f();
    }

    /**
     * Binds no uniforms in this stub.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }
}
