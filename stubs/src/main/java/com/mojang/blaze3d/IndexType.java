// Stand-in for Blaze3D's com.mojang.blaze3d.IndexType: index buffer element type.
package com.mojang.blaze3d;

public enum IndexType {
    INT
}
