// Stand-in for Blaze3D's com.mojang.blaze3d.textures.FilterMode: texture sampling filter.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    LINEAR
}
