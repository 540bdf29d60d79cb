// Stand-in for Blaze3D's com.mojang.blaze3d.PrimitiveTopology: how vertices form primitives.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES
}
