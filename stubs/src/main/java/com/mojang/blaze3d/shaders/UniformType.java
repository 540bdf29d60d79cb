// Stand-in for Blaze3D's com.mojang.blaze3d.shaders.UniformType: kind of a uniform binding.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
