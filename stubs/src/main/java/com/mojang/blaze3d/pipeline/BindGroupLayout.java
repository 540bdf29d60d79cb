// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.BindGroupLayout: the named uniforms and samplers a pipeline binds.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

public final class BindGroupLayout {
    private BindGroupLayout() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout();
        }
    }
}
